package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharStreams;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.whisper.SelectRecentWhispers;
import com.ralvera.core.struct.TRecentWhisper;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessageData;
import com.ralvera.stub.server.WiperServer;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The session's jobs against the server stand-in: 1:1 chat with receipts, subscriptions and presence over XMPP, rooms over the API. */
@RunWith(RobolectricTestRunner.class)
public class XmppSessionTest {
    private WiperServer server;
    private AbstractXMPPConnection alice;
    private AbstractXMPPConnection bob;
    private String aliceJid;
    private String bobJid;
    private JsonNode a;
    private JsonNode b;

    @Before
    public void setUp() throws Exception {
        // what SmackProviderRegistry registers for these elements
        SASLAuthentication.registerSASLMechanism(new SignedCookieSaslMechanism());
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        ProviderManager.addExtensionProvider(ChatHistoryExtension.ELEMENT, ChatHistoryExtension.NAMESPACE, new ChatHistoryExtension.Provider());
        ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new RequestReceipt.RequestReceiptProvider());
        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new ReceivedReceipt.ReceivedReceiptProvider());
        ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new ReadReceipt.ReadReceiptProvider());
        server = WiperServer.start();
        a = signUp("alice");
        b = signUp("bob");
        aliceJid = a.path("account").path("jid").asText();
        bobJid = b.path("account").path("jid").asText();
        alice = connect(a);
        bob = connect(b);
    }

    @After
    public void tearDown() throws Exception {
        alice.disconnect();
        bob.disconnect();
        server.stop();
    }

    @Test
    public void messageReachesThePeerAndItsReceiptsComeBack() throws Exception {
        PacketCollector inbox = bob.createPacketCollector(new StanzaExtensionFilter(ChatHistoryExtension.ELEMENT, ChatHistoryExtension.NAMESPACE));
        PacketCollector received = alice.createPacketCollector(new StanzaExtensionFilter("received", "urn:xmpp:receipts"));
        PacketCollector read = alice.createPacketCollector(new StanzaExtensionFilter("read", "urn:xmpp:receipts"));
        ReceiptResponder.attach(bob);

        Message message = new Message(bobJid, "hello");
        message.addExtension(new RequestReceipt());
        Message sent = new SendMessageRequest(message).execute(alice).get(10, TimeUnit.SECONDS);
        String historyId = ChatHistoryExtension.getChatHistoryId(sent);
        assertNotNull(historyId);

        Message delivered = inbox.nextResult(10000);
        assertEquals("hello", delivered.getBody());
        assertEquals(historyId, ChatHistoryExtension.getChatHistoryId(delivered));

        Message receipt = received.nextResult(10000);
        assertEquals(message.getStanzaId(), ((ReceiptExtension) receipt.getExtension("received", "urn:xmpp:receipts")).id);
        assertEquals(historyId, ChatHistoryExtension.getChatHistoryId(receipt));

        new XmppIdReceiptRequestAlt(aliceJid, FlakeId.fromString(historyId), delivered.getStanzaId(), false).execute(bob).get();
        Message readReceipt = read.nextResult(10000);
        assertEquals(historyId, ChatHistoryExtension.getChatHistoryId(readReceipt));
        assertNull(read.nextResult(500));
    }

    @Test
    public void subscriptionGrantedShowsThePeersPresence() throws Exception {
        PacketCollector requests = bob.createPacketCollector(StanzaTypeFilter.PRESENCE);
        PacketCollector presences = alice.createPacketCollector(StanzaTypeFilter.PRESENCE);

        new SubscribeRequest(bobJid).execute(alice).get();
        Presence request = (Presence) requests.nextResult(10000);
        assertEquals(Presence.Type.subscribe, request.getType());
        assertEquals(aliceJid, request.getFrom());

        new SubscribedRequest(aliceJid).execute(bob).get();
        assertEquals(Presence.Type.subscribed, ((Presence) presences.nextResult(10000)).getType());
        assertEquals(Presence.Type.available, ((Presence) presences.nextResult(10000)).getType());

        new SendPresence(new Presence(Presence.Type.available, "busy", 0, Presence.Mode.away)).execute(bob).get();
        Presence away = (Presence) presences.nextResult(10000);
        assertEquals(Presence.Mode.away, away.getMode());
        assertEquals("busy", away.getStatus());
    }

    @Test
    public void whisperIsRecentUntilTheSenderWipesIt() throws Exception {
        PacketCollector inbox = bob.createPacketCollector(new StanzaExtensionFilter("whisper", "jabber:info:unison"));
        PacketCollector received = alice.createPacketCollector(new StanzaExtensionFilter("received", "urn:xmpp:receipts"));
        ReceiptResponder.attach(bob);
        Message message = new Message(bobJid, "psst");
        message.addExtension(new WhisperExtension());
        message.addExtension(new RequestReceipt());
        Message sent = new SendMessageRequest(message).execute(alice).get(10, TimeUnit.SECONDS);
        assertNotNull(sent.getExtension("whisper", "jabber:info:unison"));
        assertEquals("psst", ((Message) inbox.nextResult(10000)).getBody());
        assertNotNull(received.nextResult(10000).getExtension("whisper", "jabber:info:unison"));

        List<TRecentWhisper> recent = call(b, new SelectRecentWhispers.Request()).getWhispers();
        assertEquals(AccountId.parse(a.path("account").path("id").asText()), recent.get(0).getPartnerID());
        call(a, new WipeWhisperConversation.WipeWhisperRequest(FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(sent)),
                AccountId.parse(b.path("account").path("id").asText())));
        assertTrue(call(b, new SelectRecentWhispers.Request()).getWhispers().isEmpty());
    }

    @Test
    public void roomMessageReachesTheOtherMember() throws Exception {
        TRoom room = CreateRoom.Result.getRoom.apply(call(a, new CreateRoom.Request("friends", null,
                ImmutableSet.of(AccountId.parse(a.path("account").path("id").asText())), ImmutableSet.of(AccountId.parse(b.path("account").path("id").asText())))));
        call(a, new SendMessage.SendMessageRequest(TRoomMessageData.create(room.getID(), TRoomMessageData.Type.text, "local-1", "hi all", null, null, null)));

        SelectRoomsMessages.RoomsSummary summary = call(b, new SelectRoomsMessages.SelectRoomsRequest(Collections.<FlakeId>emptyList(), 0, null)).getRoomsSummary();
        assertEquals(room.getID(), summary.getUpdatedRooms().get(0).getID());
        assertEquals("hi all", summary.getRecents().get(0).message.getData().text);
        assertEquals(1, summary.getUnreadCounters().get(0).count);
    }

    private <T> T call(JsonNode account, WiperApiConnection.Request<T> request) throws Exception {
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/" + request.getController()).toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Cookie", "un-ss-data=" + account.path("un-ss-data").asText() + "; un-ss-sign=" + account.path("un-ss-sign").asText());
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.toJson().getBytes(StandardCharsets.UTF_8));
        }
        return request.buildResult(CharStreams.toString(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)));
    }

    private JsonNode signUp(String username) throws Exception {
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"version\":\"2.1\",\"commands\":[{\"type\":\"signup\",\"username\":\"" + username
                    + "\",\"password\":\"secret1\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        JsonNode result = new ObjectMapper().readTree(http.getInputStream()).path("commands").get(0);
        for (int i = 1; http.getHeaderFieldKey(i) != null; i++) {
            if (http.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                HttpCookie cookie = HttpCookie.parse(http.getHeaderField(i)).get(0);
                ((ObjectNode) result).put(cookie.getName(), cookie.getValue());
            }
        }
        return result;
    }

    private AbstractXMPPConnection connect(final JsonNode account) throws Exception {
        JsonNode config = account.path("config");
        AbstractXMPPConnection connection = new XmppConnectionManager(
                new XmppTcpConnectionFactory(new DefaultConnectionConfigurator(true)),
                new StanzaListener() {
                    @Override
                    public void processPacket(Stanza packet) {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                }).getOrCreateConnection(URI.create(config.path("xmpp_server_list").get(0).asText()), config.path("xmpp_domain").asText());
        connection.connect();
        connection.login("<no-username>", SignedCookieSaslMechanism.signedCookieResponse(new AuthToken() {
            @Override
            public String getUnSsData() {
                return account.path("un-ss-data").asText();
            }

            @Override
            public String getUnSsSign() {
                return account.path("un-ss-sign").asText();
            }
        }), "test");
        new SendPresence(new Presence(Presence.Type.available)).execute(connection).get();
        return connection;
    }

    @Test
    public void aConnectionClosedRightAfterTheWaitForLoginBeginsEndsTheWait() throws Exception {
        XMPPConnection closing = (XMPPConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XMPPConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addConnectionListener")) { // it closes on its own thread at once
                        Thread reader = new Thread(((ConnectionListener) args[0])::connectionClosed);
                        reader.start();
                        reader.join();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        assertTrue(XmppConnectionListener.create(closing).connectionFuture.isDone());
    }
}
