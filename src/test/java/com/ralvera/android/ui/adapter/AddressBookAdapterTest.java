package com.ralvera.android.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.os.Looper;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.fragment.ContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The legacy contacts list's adapter over the legacy address book. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookAdapterTest {

    @Test
    public void anAddressBookUpdateOnABackgroundThreadReachesTheListOnTheMainThread() throws Exception {
        final AndroidAddressBook book = WiperApplication.getInstance().getAddressBook();
        final AddressBookAdapter adapter = new AddressBookAdapter(book, ContactsFragment.ViewType.DEFAULT);
        final Set<Thread> notifiedOn = Collections.synchronizedSet(new HashSet<Thread>());
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifiedOn.add(Thread.currentThread());
            }
        });
        // as the address book's contacts read and the server's existence answers notify it
        Thread update = new Thread(new Runnable() {
            @Override
            public void run() {
                book.notifyObservers();
            }
        });
        update.start();
        update.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), notifiedOn);
    }
}
