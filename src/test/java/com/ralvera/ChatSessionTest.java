package com.ralvera;

import static com.ralvera.android.app.SignedInApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralvera.android.app.SignedInApp.chatWith;
import static com.ralvera.android.app.SignedInApp.waitFor;


import com.google.common.base.Optional;
import android.os.Looper;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.protocol.request.whisper.SelectRecentWhispers;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TContactEJ;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.amp.AMPExpireAtCondition;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat jobs through the session the program creates (WiperApplication, WiperClientService and
 * the client it connects) against the server stand-in; the peer is a second client of the same factory.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {
    private static final String BOB_PHONE = "+15550100002";
    private static final String CAROL_PHONE = "+15550100003";
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;
    private final List<WiperClient> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        logOut();
        // the phone's contacts: Bob, a user, and Carol, who joins later
        PhoneContacts.install("Bob", "+1 555 010-0002", "Carol", CAROL_PHONE);
        server = WiperServer.start();
        signUp("alice", null);
        signUp("bob", BOB_PHONE);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        bob = peer("bob");
        SignedInApp.online(alice);
        SignedInApp.online(bob);
    }

    /** Both sessions hold each other as contacts (each added the other), as friends chatting do. */
    private Chat2 friends() throws Exception {
        chatWith(bob, alice);
        return chatWith(alice, bob);
    }

    /**
     * The logout: the client service drops its session and the stored account goes; the app then
     * ends its process. Here the process-wide session and account slot outlive a test's
     * application, so the account is removed directly (before a test too, whatever ran before).
     */
    private static void logOut() throws Exception {
        SignedInApp.forgetSession();
    }

    /** Until the session's XMPP side is up (what the app shows as connected). */
    @After
    public void tearDown() throws Exception {
        for (WiperClient peer : peers) {
            peer.logout(false);
        }
        logOut();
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
    public void aMessageFromAStrangerShowsUpInAChat() throws Exception {
        signUp("dave", null); // in no address book, and alice has never added him
        final WiperClient dave = peer("dave");
        SignedInApp.online(dave);
        TAccount account = await(dave.api.getWiperApiConnection().executeRequest(
                new SelectAccountRequests.SelectAccountsRequest(Collections.singleton(id(alice))))).getData().get(0);
        await(dave.chatManager.getOrCreateChat(account, true).send(text("hello stranger")));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.chatManager.countAllMessages() == 1; // the unread messages of the chats there are; makes no chat
            }
        });
        assertEquals("hello stranger", shown(alice.chatManager.getChat(id(dave), true).messageAt(0)));
    }

    @Test
    public void receiptsTurnTheSentMessageDeliveredThenRead() throws Exception {
        Chat2 chat = friends();
        FlakeId id = await(chat.send(text("ping"))).getID();
        Chat2 inbox = incoming(bob, alice, 1);
        status(chat, id, com.ralvera.client.chat.ChatMessage.Status.delivered);
        inbox.markLastMessageRead(); // what the chat screen does when it shows the message
        status(chat, id, com.ralvera.client.chat.ChatMessage.Status.read);
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.read, inbox.getMessage(id).getStatus());
    }

    @Test
    public void aReceiptForAMessageStillInFlightCompletesItWithoutTouchingTheStanzaTheSendReads() throws Exception {
        final Chat2 chat = friends();
        SignedInApp.synced(alice); // the app's own resend of pending messages (on connect) is done: it would send this one
        // a message whose send is under way: the send reads the server's reply into the stanza it
        // holds, on its own thread, while a receipt for it (the server's reply is posted as one too;
        // here bob's) completes the message
        AbstractChat source = chat.messageSource;
        final PersistentChatMessage pending = mine("0hp2zzzzz01");
        source.failedMessageStore.addAll(Collections.singleton(source.messageFactory.apply(pending)));
        Message inFlight = source.failedMessageStore.get(pending.getXmppID()).createXmppMessage();
        String sent = inFlight.toXML().toString();

        await(bob.api.getXmppConnectionHandler().executeTask(
                new XmppIdReceiptRequest(jid(alice), pending.getID(), pending.getXmppID(), true)));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.getMessage(pending.getID()) != null;
            }
        });
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.delivered, chat.getMessage(pending.getID()).getStatus());
        assertEquals(sent, inFlight.toXML().toString());
    }

    private static void status(final Chat2 chat, final FlakeId id, final com.ralvera.client.chat.ChatMessage.Status status) throws Exception {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.getMessage(id).getStatus() == status;
            }
        });
    }

    @Test
    public void wipingTheWhisperChatClearsItOnBothSidesAndOnTheServer() throws Exception {
        Chat2 chat = friends();
        await(chat.send(text("psst")));
        await(chat.send(text("pass it on")));
        final Chat2 inbox = incoming(bob, alice, 2);

        await(chat.drain()); // the chat screen's wipe
        assertEquals(0, chat.getItemCount());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return inbox.getItemCount() == 0;
            }
        });
        assertTrue(await(bob.api.getWiperApiConnection().executeRequest(new SelectRecentWhispers.Request())).getWhispers().isEmpty());
    }

    @Test
    public void roomCreatedThroughTheSessionCarriesItsMessageToTheOtherMember() throws Exception {
        RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        await(room.send(text("hi all")));
        assertEquals("hi all", shownText(room.getItem(room.getItemCount() - 1).getText()));

        final FlakeId roomId = room.getID();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                // the message comes last (the room's created notice, when it comes first, is before it)
                Optional<RoomChat> joined = bob.accountStore.findRoom(roomId);
                return joined.isPresent() && joined.get().getItemCount() > 0
                        && "hi all".equals(shownText(joined.get().getItem(joined.get().getItemCount() - 1).getText()));
            }
        });
        assertEquals("friends", bob.accountStore.findRoom(roomId).get().getName());
    }

    @Test
    public void aMutedRoomStaysMutedAfterTheNextSync() throws Exception {
        RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        await(room.setConversationStatus(com.ralvera.client.contact.status.ConversationStatus.muted));
        // the sync unmutes every room the server does not list as muted
        await(alice.accountStore.sync());
        assertTrue(alice.accountStore.findRoom(room.getID()).get().isMuted());
    }

    @Test
    public void aSyncAnsweredBeforeTheMuteReachedTheServerLeavesTheRoomMuted() throws Exception {
        RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        SignedInApp.synced(alice);
        ListenableFuture<Boolean> sync = alice.accountStore.sync();
        // tapped while the sync's request is on its way: the server answers it first, then takes the mute
        ListenableFuture<Void> mute = room.setConversationStatus(com.ralvera.client.contact.status.ConversationStatus.muted);
        await(sync);
        await(mute);
        assertTrue(room.isMuted());
    }

    @Test
    public void aMemberWhoLeavesARoomIsGoneFromItOnBothSides() throws Exception {
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        final FlakeId roomId = room.getID();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.accountStore.findRoom(roomId).isPresent();
            }
        });
        await(bob.accountStore.leaveRoom(bob.accountStore.findRoom(roomId).get()));
        assertTrue(!bob.accountStore.findRoom(roomId).isPresent());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !alice.accountStore.findRoom(roomId).get().getAllMembers().contains(id(bob));
            }
        });
    }

    @Test
    public void wipingARoomClearsItsMessagesForTheOtherMemberToo() throws Exception {
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        await(room.send(text("soon gone")));
        final FlakeId roomId = room.getID();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.accountStore.findRoom(roomId).isPresent() && shownTexts(bob.accountStore.findRoom(roomId).get()).contains("soon gone");
            }
        });

        await(room.drain()); // the group chat screen's wipe
        // its own copy of the message may come in late, the wipe's event then drops it again
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !shownTexts(room).contains("soon gone");
            }
        });
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !shownTexts(bob.accountStore.findRoom(roomId).get()).contains("soon gone");
            }
        });
    }

    private static List<String> shownTexts(RoomChat room) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < room.getItemCount(); i++) {
            if (room.getItem(i).getText() != null) { // the room's events have none
                texts.add(shownText(room.getItem(i).getText()));
            }
        }
        return texts;
    }

    @Test
    public void addingAContactEndsInAMutualSubscription() throws Exception {
        chatWith(alice, bob); // adds bob: a subscription request
        final AccountId aliceId = id(alice);
        final AccountId bobId = id(bob);
        // bob's session accepts the request it finds in its contacts and asks back, which alice's accepts
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                TContactEJ asked = alice.contactsManager.contactList.get(bobId);
                TContactEJ asker = bob.contactsManager.contactList.get(aliceId);
                return asked != null && asked.getSubscription() == TContactEJ.Subscription.both
                        && asker != null && asker.getSubscription() == TContactEJ.Subscription.both;
            }
        });
    }

    @Test
    public void phoneContactsAreMatchedWithUsersAndLaterJoinersAreLinked() throws Exception {
        final ExistingUsersProvider users = WiperApplication.getInstance().addressBook.existingUsers;
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return users.getFriend(BOB_PHONE) != null;
            }
        });
        assertEquals(id(bob), users.getFriend(BOB_PHONE).getID());
        assertNull(users.getFriend(CAROL_PHONE));

        signUp("carol", CAROL_PHONE); // the stand-in tells alice: account/added, then account/confirmed
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return users.getFriend(CAROL_PHONE) != null;
            }
        });
        assertEquals("carol", users.getFriend(CAROL_PHONE).getUsername().get());
    }

    @Test
    public void aScreenshotIsToldToThePartnerAndItsPendingRecipientsStayChangeable() throws Exception {
        // what ScreenshotObserver does for a screenshot taken while the chat with bob is shown
        await(new ScreenshotNotifierTask(alice.screenshotNotifier, id(bob)).compute());
        // the notifier's set of pending recipients, once restored from the store, takes the next one
        ScreenshotRecipientSet pending = new ScreenshotRecipientSet(alice.screenshotNotifier.session.getComponent());
        await(pending.restore());
        pending.addRecipient(id(bob));
        pending.removeRecipient(id(bob));
    }

    @Test
    public void anUploadedAvatarIsTheUsersAvatarAndFirstInTheAlbum() throws Exception {
        final CurrentUser me = alice.getSession();
        FlakeId first = await(me.uploadAvatar(FileUploadData.of(photo("first.jpg"), Optional.<MetaInfo>absent())));
        final FlakeId second = await(me.uploadAvatar(FileUploadData.of(photo("second.jpg"), Optional.<MetaInfo>absent())));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                // set once the upload is done (CurrentUserImpl, on the callback executor); the server's account
                // update of the first upload may still come after that, and the second's then follows it
                return second.equals(me.getAvatarId().orNull());
            }
        });
        // the others see it with the account
        TAccount seen = await(bob.api.getWiperApiConnection().executeRequest(
                new SelectAccountRequests.SelectAccountsRequest(Collections.singleton(id(alice))))).getData().get(0);
        assertEquals(second, seen.getAvatarID());

        final FlakeId main = first;
        await(me.setAvatarAsFirstAlbumItem(main)); // the album screen's "make main photo"
        assertEquals(main, me.getAlbum().get().get(0));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return main.equals(me.getAvatarId().get()); // as the server's account update tells
            }
        });
    }

    private static File photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file;
    }

    // Rules the chat jobs rest on

    @Test
    public void aMessageArrivingTwiceIsKeptOnceAndTheHistoryStaysInIdOrder() throws Exception {
        final Chat2 chat = friends();
        chat.receive(stanza(bob, alice, "0hp2zzzzz02", "second"));
        chat.receive(stanza(bob, alice, "0hp2zzzzz01", "first")); // older, arriving later (as from a history page)
        chat.receive(stanza(bob, alice, "0hp2zzzzz02", "second")); // the same message again
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.getItemCount() == 2;
            }
        });
        Thread.sleep(200);
        idle();
        assertEquals(2, chat.getItemCount());
        assertEquals("first", shown(chat.messageAt(0)));
        assertEquals("second", shown(chat.messageAt(1)));
    }

    @Test
    public void aReceiptCoversTheMessagesUpToItsOwnAndNeverLowersAStatus() throws Exception {
        Chat2 chat = friends();
        PersistentChatMessage one = mine("0hp2zzzzz01");
        PersistentChatMessage two = mine("0hp2zzzzz02");
        chat.addMessages(java.util.Arrays.asList(one, two));
        chat.historyLoader.updateReadStatusUpTo(one.getID(), MessageDeliveryStatus.read, true);
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.read, chat.getMessage(one.getID()).getStatus());
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.stored, chat.getMessage(two.getID()).getStatus());

        chat.historyLoader.updateReadStatusUpTo(two.getID(), MessageDeliveryStatus.received, true);
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.read, chat.getMessage(one.getID()).getStatus());
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.delivered, chat.getMessage(two.getID()).getStatus());
    }

    @Test
    public void aHistoryPageWithBothSidesReadKeepsMyMessageRead() throws Exception {
        Chat2 chat = friends();
        PersistentChatMessage delivered = mine("0hp2zzzzz01");
        delivered.setStatus(MessageDeliveryStatus.received);
        PersistentChatMessage reply = mine("0hp2zzzzz02");
        reply.setFrom(id(bob));
        reply.setTo(id(alice));
        chat.addMessages(java.util.Arrays.asList(delivered, reply));
        // a page of history after both were read (his on another device)
        PersistentChatMessage read = mine("0hp2zzzzz01");
        read.setStatus(MessageDeliveryStatus.read);
        PersistentChatMessage replyRead = mine("0hp2zzzzz02");
        replyRead.setFrom(id(bob));
        replyRead.setTo(id(alice));
        replyRead.setStatus(MessageDeliveryStatus.read);
        chat.addMessages(java.util.Arrays.asList(read, replyRead));
        assertEquals(com.ralvera.client.chat.ChatMessage.Status.read, chat.getMessage(read.getID()).getStatus());
    }

    @Test
    public void aWhisperCarriesItsExpiryAndIsNotKeptOnceItHasPassed() throws Exception {
        Chat2 chat = friends();
        long now = alice.api.getServerClock().getServerTime();
        PersistentChatMessage fresh = chat.receive(expiring(stanza(bob, alice, "0hp2zzzzz01", "for a minute"), now + 60000));
        assertEquals(now + 60000, fresh.getExpireAt().millis);

        assertNull(chat.receive(expiring(stanza(bob, alice, "0hp2zzzzz02", "too late"), now - 1000)));
        assertNull(chat.getMessage(FlakeId.fromString("0hp2zzzzz02")));
    }

    /** The message with the AMP expire-at rule a whisper carries. */
    private static Message expiring(Message message, long at) {
        AMPExtension amp = new AMPExtension();
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.drop, new AMPExpireAtCondition(new java.util.Date(at))));
        message.addExtension(amp);
        return message;
    }

    /** A whisper message of the peer's to me as the server routes it (with its history id). */
    private static Message stanza(WiperClient from, WiperClient to, String historyId, String text) {
        Message message = new Message(jid(to), Message.Type.chat);
        message.setFrom(jid(from) + "/phone");
        message.setStanzaId("x-" + historyId);
        XHTMLExtension body = new XHTMLExtension();
        body.addBody("<body xmlns='http://www.w3.org/1999/xhtml'>" + text + "</body>");
        message.addExtension(body);
        message.addExtension(new WhisperExtension());
        ChatHistoryExtension.setChatHistoryId(message, historyId);
        return message;
    }

    /** A whisper message alice sent bob, as a page of history gives it. */
    private PersistentChatMessage mine(String id) {
        PersistentChatMessage message = new PersistentChatMessage();
        message.setID(FlakeId.fromString(id));
        message.setXmppID("x-" + id);
        message.setFrom(id(alice));
        message.setTo(id(bob));
        message.setText(id);
        message.setStatus(MessageDeliveryStatus.stored);
        message.setCreated(Timestamp.now());
        message.setWhisper(true);
        return message;
    }

    private static String jid(WiperClient client) {
        return client.api.getConnectionSettings().getAccountOptional().get().toString() + "@"
                + client.api.getServerInfo().getDomain();
    }

    /** The session's chat with the peer (the one the chat screen shows) once it holds that many messages. */
    private static Chat2 incoming(final WiperClient me, WiperClient peer, final int count) throws Exception {
        final AccountId peerId = id(peer);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 chat = me.chatManager.getChat(peerId, true);
                return chat != null && chat.getItemCount() == count;
            }
        });
        return me.chatManager.getChat(peerId, true);
    }

    /** The text as the chat cell shows it (the message keeps its XHTML body). */
    private static String shown(StoredChatMessage message) {
        return shownText(message.getText());
    }

    private static String shownText(String text) {
        return android.text.Html.fromHtml(text).toString().trim();
    }

    private static NewMessage text(String text) {
        NewMessage.Builder builder = new NewMessage.Builder();
        builder.text = text;
        return builder.build();
    }

    private static AccountId id(WiperClient client) {
        return client.getSession().getId();
    }

    private void signUp(String username, String phone) throws Exception {
        await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                .executeRequest(CommandBackedRequest.of(new SignupCommand(username, "secret1", null, phone, null))));
    }

    /** A second session as the client service makes one: created, its stores restored, connected. */
    private WiperClient peer(String username) throws Exception {
        WiperClient client = SignedInApp.peer(server, username);
        peers.add(client);
        return client;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

}
