package com.ralvera.android.ui;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;

import com.ralvera.AddressBookItem;
import com.ralvera.ContactsFragment2;
import com.ralvera.android.R;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The main screen's CONTACTS tab lists the phone's contacts the session has read; a tap opens the profile; the toolbar's search filters them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void contactsTabListsThePhonesContactAndATapOpensItsProfile() throws Exception {
        PhoneContacts.install("Carol", "+15550100003");
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        PhoneContacts.awaitRead();

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.CONTACTS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ContactsFragment2 tab = (ContactsFragment2) main.getPagerAdapter().getFragmentAt(MainActivityTab.CONTACTS.ordinal());
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Carol", AddressBookItem.DISPLAY_NAME_GETTER.apply(tab.adapter.getContact(0)));

        // a tap opens the contact's profile, titled with the name (a phone contact's profile has one tab)
        ListView list = tab.listView.getWrappedList();
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carol", profile.<CollapsingToolbarLayout>findViewById(R.id.collapsing_toolbar).getTitle().toString());
    }

    @Test
    public void aQueryTypedAfterTheSearchIconFiltersTheContacts() throws Exception {
        PhoneContacts.install("Carol", "+15550100003", "Dave", "+15550100004");
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        PhoneContacts.awaitRead();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.CONTACTS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ContactsFragment2 tab = (ContactsFragment2) main.getPagerAdapter().getFragmentAt(MainActivityTab.CONTACTS.ordinal());
        assertEquals(2, tab.adapter.getCount());

        // the toolbar's search icon, then the query
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("car", false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Carol", AddressBookItem.DISPLAY_NAME_GETTER.apply(tab.adapter.getContact(0)));
    }
}
