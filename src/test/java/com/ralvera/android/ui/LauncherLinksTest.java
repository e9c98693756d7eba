package com.ralvera.android.ui;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AccountByUsername;
import com.ralvera.AccountId;
import com.ralvera.Chat2;
import com.ralvera.ChatFragment;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.WiperLink;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.chat.ChatActivity_;
import com.ralvera.android.ui.chats.SendToChatActivity_;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


/** What reaches the app from outside through its launcher: content shared into it, and wiper:// links. */
@RunWith(RobolectricTestRunner.class)
public class LauncherLinksTest {
    private WiperServer server;
    private WiperClient alice;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void textSharedIntoTheAppGoesToTheGroupPicked() throws Exception {
        final RoomChat room = await(alice.accountStore.createRoom("friends", null,
                ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob())));
        SendToChatActivity_ picker = sharePicker("look at this");
        picker.viewPager.setCurrentItem(1); // GROUPS
        pickFirst((ListView) picker.tabAdapter.getFragmentAt(1).getView().findViewById(R.id.list));

        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                // the room as the app's archive holds it (the one the picker lists)
                for (RoomMessage message : WiperApplication.getInstance().getRoomArchiveOptional().get().findRoom(room.getID()).get()) {
                    if (message.getID() != null && message.getText() != null && Html.fromHtml(message.getText()).toString().contains("look at this")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(picker.isFinishing());
    }

    @Test
    public void textSharedIntoTheAppGoesToTheChatPicked() throws Exception {
        WiperClient carol = SignedInApp.friend(server, alice, "carol");
        SendToChatActivity_ picker = sharePicker("look at this");
        pickFirst((ListView) picker.tabAdapter.getFragmentAt(0).getView().findViewById(R.id.list)); // CHATS: carol's chat, no message yet

        final Chat2 received = SignedInApp.chatWith(carol, alice);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return received.getItemCount() == 1 && Html.fromHtml(received.messageAt(0).getText()).toString().contains("look at this");
            }
        });
        assertTrue(picker.isFinishing());
        carol.logout(false);
    }

    @Test
    public void aUserLinkOpensTheChatWithThatUser() throws Exception {
        AccountId bob = bob();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                LauncherActivity.createIntent(WiperApplication.getInstance(), Uri.parse(WiperLink.userLink(bob)))).setup().get();

        Intent chat = started(launcher, ChatActivity_.class);
        assertEquals(bob.toLong(), chat.getLongExtra("com.ralvera.android.accountID", 0));
        ChatActivity_ screen = Robolectric.buildActivity(ChatActivity_.class, chat).setup().get();
        assertFalse(screen.isFinishing());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChatFragment);
    }

    private AccountId bob() throws Exception {
        return await(alice.accountManager.find(AccountByUsername.request("bob"))).getID();
    }

    /** The share screen that text shared into the app (SEND to the launcher) opens. */
    private static SendToChatActivity_ sharePicker(String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(WiperApplication.getInstance(), LauncherActivity.class);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, share).setup().get();
        return Robolectric.buildActivity(SendToChatActivity_.class, started(launcher, SendToChatActivity_.class)).setup().get();
    }

    /** Once the picker's list has a row, taps its first. */
    private static void pickFirst(final ListView list) {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    /** The next screen the launcher starts, once it has started one. */
    private static Intent started(final LauncherActivity launcher, Class<?> screen) {
        final Intent[] next = new Intent[1];
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                if (next[0] == null) {
                    next[0] = Shadows.shadowOf(launcher).getNextStartedActivity();
                }
                return next[0] != null;
            }
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }


}
