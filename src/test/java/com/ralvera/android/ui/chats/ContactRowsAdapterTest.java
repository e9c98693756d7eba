package com.ralvera.android.ui.chats;

import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.WiperClient;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The loads of a list's adapter (the blocked chats list's), which run side by side on the background pool. */
@RunWith(RobolectricTestRunner.class)
public class ContactRowsAdapterTest {
    @Test
    public void aLoadThatFinishesAfterANewerOneLeavesTheNewerRowsShown() throws Exception {
        final WiperServer server = WiperServer.start();
        final WiperClient alice = SignedInApp.logIn(server, "alice");
        final WiperClient bob = SignedInApp.friend(server, alice, "bob");
        try {
            waitFor(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return alice.contactArchive.getItemCount() == 1;
                }
            });
            final CountDownLatch release = new CountDownLatch(1);
            final AtomicInteger loads = new AtomicInteger();
            final AbstractChatsListActivity.ContactRowsAdapter adapter = new AbstractChatsListActivity.ContactRowsAdapter(
                    alice.contactArchive, new Function<ContactArchive, ImmutableList<? extends Contact>>() {
                        @Override
                        public ImmutableList<? extends Contact> apply(ContactArchive contacts) {
                            if (loads.incrementAndGet() > 1) {
                                return ImmutableList.copyOf(contacts);
                            }
                            // The first load is held, then answers as it would have before bob was added.
                            try {
                                release.await();
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                            return ImmutableList.of();
                        }
                    });
            // Only the loads started here: the adapter stops following the archive's own changes. The second
            // starts once the first (the adapter's own) is held.
            adapter.clear();
            waitFor(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return loads.get() == 1;
                }
            });
            adapter.load(alice.contactArchive);
            waitFor(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return adapter.getCount() == 1;
                }
            });

            // the held load finishes last; its answer reaches the main thread
            release.countDown();
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, adapter.getCount());
        } finally {
            bob.logout(false);
            SignedInApp.forgetSession();
            server.stop();
        }
    }
}
