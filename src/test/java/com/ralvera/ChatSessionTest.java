package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * The chat jobs through the session the program creates (WiperApplication, WiperClientService and
 * the client it connects) against the server stand-in; the peer is a second client of the same factory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WiperApplication.class, shadows = ChatSessionTest.DeviceFileObserver.class)
public class ChatSessionTest {
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;
    private final List<WiperClient> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        DebugLog.attach();
        server = WiperServer.start();
        signUp("alice");
        signUp("bob");
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        bob = peer("bob");
        online(alice);
        online(bob);
    }

    /** Both sessions hold each other as contacts (each added the other), as friends chatting do. */
    private Chat2 friends() throws Exception {
        chatWith(bob, alice);
        return chatWith(alice, bob);
    }

    /** Until the session's XMPP side is up (what the app shows as connected). */
    private static void online(final WiperClient client) throws Exception {
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return client.api.getConnectionControl().getXmppFsm().getCurrentStateId() == com.ralvera.core.connection.xmpp.XmppSlaveFSM.State.Connected;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        for (WiperClient peer : peers) {
            peer.logout(false);
        }
        WiperClientService.disconnectClient();
        // The logout removes the stored account and ends the process; here the process-wide
        // account slot outlives the test's application, so its account is removed directly.
        Object stored = PurchaseResult.getClient();
        if (stored != null) {
            Field account = stored.getClass().getDeclaredField("androidAccount");
            Field manager = stored.getClass().getDeclaredField("androidAccountManager");
            account.setAccessible(true);
            manager.setAccessible(true);
            ((android.accounts.AccountManager) manager.get(stored)).removeAccountExplicitly((android.accounts.Account) account.get(stored));
        }
        server.stop();
    }

    @Test
    public void chatMessagesGoBothWaysAndStayInHistory() throws Exception {
        Chat2 chat = friends();
        StoredChatMessage sent = await(chat.send(text("hello bob")));
        assertNotNull(sent.getID());
        assertEquals("hello bob", shown(chat.messageAt(chat.getItemCount() - 1)));

        Chat2 inbox = incoming(bob, alice, 1);
        assertEquals("hello bob", shown(inbox.messageAt(0)));
        await(inbox.send(text("hi alice")));
        incoming(alice, bob, 2);
        assertEquals("hi alice", shown(chat.messageAt(1)));

        inbox.reset();
        await(inbox.fetchOlder());
        assertEquals(2, inbox.getItemCount());
        assertEquals("hello bob", shown(inbox.messageAt(0)));
        assertEquals("hi alice", shown(inbox.messageAt(1)));
    }

    @Test
    public void receiptsTurnTheSentMessageDeliveredThenRead() throws Exception {
        Chat2 chat = friends();
        FlakeId id = await(chat.send(text("ping"))).getID();
        Chat2 inbox = incoming(bob, alice, 1);
        status(chat, id, com.ralvera.client.chat.ChatMessage.Status.delivered);
        inbox.flush2(); // what the chat screen does when it shows the message
        status(chat, id, com.ralvera.client.chat.ChatMessage.Status.read);
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.read, inbox.getMessage(id).getStatus3());
    }

    private static void status(final Chat2 chat, final FlakeId id, final com.ralvera.client.chat.ChatMessage.Status status) throws Exception {
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.getMessage(id).getStatus3() == status;
            }
        });
    }

    /** The session's chat with the peer (the one the chat screen shows) once it holds that many messages. */
    private static Chat2 incoming(final WiperClient me, WiperClient peer, final int count) throws Exception {
        final AccountId peerId = id(peer);
        until(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 chat = me.chatManager.getChat(peerId, true);
                return chat != null && chat.getItemCount() == count;
            }
        });
        return me.chatManager.getChat(peerId, true);
    }

    private Chat2 chatWith(WiperClient me, WiperClient peer) throws Exception {
        final ContactsRepository contacts = me.contactsRepository;
        final AccountId peerId = id(peer);
        await(me.contactsManager.fetchContact(peerId));
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return contacts.getContactById(peerId) != null;
            }
        });
        return (Chat2) contacts.getContactById(peerId).getAvatar();
    }

    /** The text as the chat cell shows it (the message keeps its XHTML body). */
    private static String shown(StoredChatMessage message) {
        return android.text.Html.fromHtml(message.getText()).toString().trim();
    }

    private static NewMessage text(String text) {
        NewMessage.Builder builder = new NewMessage.Builder();
        builder.text = text;
        return builder.build();
    }

    private static AccountId id(WiperClient client) {
        return client.getSession().getId();
    }

    private void signUp(String username) throws Exception {
        await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                .executeRequest(CommandBackedRequest.of(new SignupCommand(username, "secret1", null, null, null))));
    }

    /** A second session as the client service makes one: created, its stores restored, connected. */
    private WiperClient peer(String username) throws Exception {
        WiperClient client = new WiperClientFactory(WiperApplication.getInstance())
                .apply(new WiperAccountContainer(username, "secret1", server.uri(), null, true));
        peers.add(client);
        await(client.api.getClientStore().initialize());
        await(client.connect());
        return client;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException();
            }
            idle();
            Thread.sleep(20);
        }
    }

    static <T> T await(final Future<T> future) throws Exception {
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return future.isDone();
            }
        });
        return future.get();
    }

    /** As inotify on a device: watching a folder that doesn't exist (the screenshots folder here) gives no events and no error. */
    @Implements(FileObserver.class)
    public static class DeviceFileObserver extends ShadowFileObserver {
        @Override
        @Implementation
        protected synchronized void startWatching() throws IOException {
            try {
                super.startWatching();
            } catch (NoSuchFileException e) {
                // nothing to watch
            }
        }
    }
}
