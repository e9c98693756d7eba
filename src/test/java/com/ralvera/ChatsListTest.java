package com.ralvera;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.chat.ChatActivity_;
import com.ralvera.android.ui.chats.ArchivedChatsListActivity;
import com.ralvera.android.ui.chats.BlockedChatsListActivity;
import com.ralvera.android.ui.chats.ForwardCommand;
import com.ralvera.android.ui.chats.ForwardMessageActivity_;
import com.ralvera.android.ui.groups.view.ContactView;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chats list (the main screen's CHATS tab) and the chat-level actions around it, with a partner
 * (bob) driven as a second session against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsListTest {
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        alice = SignedInApp.logIn(server, "alice");
        bob = SignedInApp.friend(server, alice, "bob");
    }

    @After
    public void tearDown() throws Exception {
        bob.logout(false);
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void aReceivedMessageListsTheChatUnreadUntilItIsOpened() throws Exception {
        final ChatsListFragment tab = chatsTab();
        NewMessage.Builder text = new NewMessage.Builder();
        text.text = "hello alice";
        await(((Chat2) bob.contactsRepository.getContactById(id(alice)).getChat()).send(text.build()));

        final ListView list = tab.listView;
        final TextView counter = unreadCounter((MainActivity_) tab.getActivity());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return "1".equals(counter.getText().toString()) && counter.getVisibility() == View.VISIBLE;
            }
        });
        ListAdapter rows = list.getAdapter();
        int row = list.getHeaderViewsCount();
        assertEquals(id(bob), ((Contact) rows.getItem(row)).getAccount());

        // a tap on the chat opens it, which reads its messages
        list.performItemClick(rows.getView(row, null, list), row, rows.getItemId(row));
        Intent opened = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
        assertEquals(ChatActivity_.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(ChatActivity_.class, opened).setup();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return counter.getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void aMessageInTheBackgroundNotifiesUnlessTheChatIsMuted() throws Exception {
        final ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) WiperApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
        final Chat2 toAlice = SignedInApp.chatWith(bob, alice);
        NewMessage.Builder text = new NewMessage.Builder();
        text.text = "hello alice";
        await(toAlice.send(text.build()));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return notifications.getNotification(1) != null;
            }
        });
        assertEquals(1, notifications.getNotification(1).number);

        // muted from the chats list, the chat's next message adds none
        menuItem(chatsTab(), 4); // "Mute notifications"
        final Chat2 inbox = SignedInApp.chatWith(alice, bob);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return inbox.isMuted();
            }
        });
        // the chat holds the message before the app's listeners (the notification service among
        // them) have it; one added after them has it last
        final AtomicInteger handled = new AtomicInteger();
        alice.chatManager.addMessageListener(new ChatMessageListener() {
            public void onMessageReceived(Chat chat, StoredChatMessage message) {
                handled.incrementAndGet();
            }
        });
        await(toAlice.send(text.build()));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return handled.get() == 1;
            }
        });
        assertEquals(1, notifications.getNotification(1).number);
    }

    @Test
    public void aLocationForwardedToAGroupReachesItsOtherMember() throws Exception {
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        NewMessage.Builder place = new NewMessage.Builder();
        place.location = GeoLocation2.builder().lat(48.85).lon(2.35).build();
        await(((Chat2) bob.contactsRepository.getContactById(id(alice)).getChat()).send(place.build()));
        final Chat2 inbox = (Chat2) alice.contactsRepository.getContactById(id(bob)).getChat();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return inbox.getItemCount() > 0;
            }
        });

        // the location cell's forward button, with what the chat binds it to (the sender, the message)
        StoredChatMessage received = inbox.messageAt(0);
        WiperApplication.getInstance().navigator.navigateToForward(ForwardCommand.forGeolocation(received.getSenderID(), received.getID()));
        Intent opened = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
        ForwardMessageActivity_ picker = Robolectric.buildActivity(ForwardMessageActivity_.class, opened).setup().get();
        final ForwardMessageFragment fragment = (ForwardMessageFragment) picker.getSupportFragmentManager().findFragmentById(R.id.content);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return fragment.adapter != null && fragment.adapter.getCount() > 0;
            }
        });
        ListView list = fragment.listView;
        int row = list.getHeaderViewsCount();
        assertEquals(room.getID(), ((RoomChat) list.getAdapter().getItem(row)).getID());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));

        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Optional<RoomChat> joined = bob.accountStore.findRoom(room.getID());
                return joined.isPresent() && joined.get().getItemCount() > 0
                        && joined.get().getItem(joined.get().getItemCount() - 1).getLocation().isPresent();
            }
        });
        RoomChat joined = bob.accountStore.findRoom(room.getID()).get();
        assertEquals(48.85, joined.getItem(joined.getItemCount() - 1).getLocation().get().lat, 1e-9);
    }

    @Test
    public void aChatBlockedFromTheChatsListShowsInTheBlockedList() throws Exception {
        menuItem(chatsTab(), 5); // "Block user", confirmed
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the settings' blocked users screen
        ListView blocked = (ListView) Robolectric.buildActivity(BlockedChatsListActivity.class).setup().get().findViewById(R.id.list);
        listsOnlyBob(blocked);
    }

    @Test
    public void aChatArchivedFromTheChatsListLeavesItForTheArchivedList() throws Exception {
        final ChatsListFragment tab = chatsTab();
        ListView list = tab.listView;
        menuItem(tab, 2); // "Archive chat"
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return tab.adapter.getCount() == 0;
            }
        });

        // the list's archived footer (after the invite and user search ones) counts it and shows
        int footer = list.getHeaderViewsCount() + 2;
        assertEquals("Archived chats (1)", ((TextView) list.getAdapter().getView(footer, null, list)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, list.getAdapter().getItemId(footer));
        Intent opened = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
        ListView archived = (ListView) Robolectric.buildActivity(ArchivedChatsListActivity.class, opened).setup().get().findViewById(R.id.list);
        listsOnlyBob(archived);
        assertEquals("bob", ((TextView) archived.getAdapter().getView(0, null, archived).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aChatArchivedFromTheChatsListIsUnarchivedFromTheArchivedChatsScreen() throws Exception {
        final ChatsListFragment tab = chatsTab();
        menuItem(tab, 2); // "Archive chat"
        ArchivedChatsListActivity screen = Robolectric.buildActivity(ArchivedChatsListActivity.class).setup().get();
        final ListView archived = (ListView) screen.findViewById(R.id.list);
        listsOnlyBob(archived);

        // a long press on bob's row shows the chat's menu, then "Unarchive chat"
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(archived.showContextMenuForChild(archived.getChildAt(0)));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unarchive chat", menu.getListView().getAdapter().getItem(1).toString());
        Shadows.shadowOf(menu).clickOnItem(1);

        // back on the CHATS tab, and the archived chats screen closes
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return tab.adapter.getCount() == 1 && screen.isFinishing();
            }
        });
        assertEquals(id(bob), tab.adapter.getItem(0).getAccount());
    }

    @Test
    public void aContactsNewNameShowsOnHisRowOfTheShownChatsTab() throws Exception {
        final ListView list = chatsTab().listView;
        await(bob.getSession().setName("Bob Marley")); // bob's account name

        // the row as the tab shows it
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                View row = list.getChildAt(list.getHeaderViewsCount());
                return row instanceof ContactView && "Bob Marley".equals(((ContactView) row).nameView.getText().toString());
            }
        });
    }

    /** The main screen's CHATS tab, once it lists bob's chat. */
    private static ChatsListFragment chatsTab() {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.CHATS.ordinal());
        final ChatsListFragment tab = (ChatsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.CHATS.ordinal());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return tab.adapter != null && tab.adapter.getCount() == 1;
            }
        });
        return tab;
    }

    /** Until the list screen holds one chat, then that it is bob's, its row named as the chats list names him. */
    private void listsOnlyBob(final ListView list) {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals(id(bob), ((Contact) list.getAdapter().getItem(0)).getAccount());
        assertEquals("bob", ((ContactView) list.getAdapter().getView(0, null, list)).nameView.getText().toString());
    }

    /** Picks the item of the chat row's long-press menu. */
    private static void menuItem(ChatsListFragment tab, int item) throws Exception {
        ListView list = tab.listView;
        int row = list.getHeaderViewsCount();
        ContextMenu menu = (ContextMenu) ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.ContextMenuBuilder"),
                ReflectionHelpers.ClassParameter.from(Context.class, tab.getActivity()));
        tab.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(row, null, list), row, row));
        tab.onContextItemSelected(menu.findItem(item));
    }

    /** The CHATS tab's unread counter. */
    private static TextView unreadCounter(MainActivity_ main) {
        return (TextView) ((View) main.getPagerAdapter().indicators.get(MainActivityTab.CHATS)).findViewById(R.id.unread_indicator);
    }

    private static AccountId id(WiperClient client) {
        return client.getSession().getId();
    }

}
