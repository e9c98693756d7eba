package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.wiper.backend.apache.ApacheHttpClientBackend;
import com.ralvera.core.protocol.request.account.Check;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.protocol.request.account.ConfirmRegistration;
import com.ralvera.core.protocol.request.account.ForgotPassword;
import com.ralvera.stub.server.WiperServer;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** The session's jobs against the server stand-in, with the app's own request classes and XMPP mechanism. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private WiperServer server;
    private final List<AbstractXMPPConnection> connections = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = WiperServer.start();
        SASLAuthentication.registerSASLMechanism(new SignedCookieSaslMechanism());
        org.jivesoftware.smack.SmackConfiguration.setDefaultPacketReplyTimeout(15000);
        ProviderManager.addExtensionProvider(ChatHistoryExtension.ELEMENT, ChatHistoryExtension.NAMESPACE, new ChatHistoryExtension.Provider());
    }

    @After
    public void stop() throws Exception {
        for (AbstractXMPPConnection c : connections) {
            c.disconnect();
        }
        server.stop();
    }

    @Test
    public void signUpLogInAndLogOut() throws Exception {
        Device alice = new Device();
        JsonNode signup = alice.command("account", "signup", "username", "alice", "password", "secret1", "email", "alice@example.com");
        long id = signup.path("account").path("id").asLong();
        assertTrue(id > 0);
        alice.urls.setServerConfig(ApiRequest.getObjectMapper().treeToValue(signup.path("config"), ServerConfig.class));
        URI xmpp = alice.urls.getXmppUrl();
        assertEquals("xmpp", xmpp.getScheme());
        assertEquals("localhost", alice.urls.getDomain());
        assertTrue(alice.urls.getMaxAttachmentSizeMb().get() > 0);
        assertEquals(server.uri().getHost(), xmpp.getHost());
        assertNotNull(alice.getUnSsSign());

        Check.CheckResult taken = alice.send(Check.username("alice"));
        assertTrue(taken.isAlreadyInUse());
        assertEquals("alice1", taken.getSuggestions().get(0));
        assertFalse(alice.send(Check.username("bob")).isAlreadyInUse());

        Options options = new Options();
        options.set("sound", false);
        alice.send(SetOptionsCommands.to(options));
        Device phone = new Device();
        JsonNode login = phone.command("account", "login", "auth_type", "plaintext",
                "auth_data", JSON.createObjectNode().put("username", "alice").put("password", "secret1"));
        assertEquals(id, login.path("account").path("id").asLong());
        assertEquals("sound", login.path("options").get(0).path("name").asText());
        assertEquals("false", login.path("options").get(0).path("value").asText());

        Device stale = new Device();
        stale.setCookie("un-ss-data", phone.getUnSsData());
        stale.setCookie("un-ss-sign", phone.getUnSsSign());
        phone.send(new LogoutRequests.LogoutRequest());
        assertEquals(null, phone.getUnSsData());
        assertEquals(109, errorCode(stale, OptionsRequests.of("sound")));
        assertEquals("sound", alice.send(OptionsRequests.of("sound")).getOptions().get(0).getID());
    }

    @Test
    public void apiErrorsLeaveTheConnectionFreeForTheNextRequest() throws Exception {
        ApacheHttpClientBackend http = new ApacheHttpClientBackend("test");
        URI missing = server.uri().resolve("json/missing");
        // more failed requests than the client keeps connections to one server
        for (int i = 0; i < 3; i++) {
            try {
                http.executeRequest(missing, Check.username("alice")).get(10, TimeUnit.SECONDS);
                fail("a 404 should fail the request");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof IOException);
            }
        }
    }

    @Test
    public void loginRulesAndErrors() throws Exception {
        Device alice = signUp("alice");
        assertEquals(105, new Device().command("account", "signup", "username", "alice", "password", "x")
                .path("errors").get(0).path("code").asInt());
        assertEquals(103, new Device().command("account", "login", "auth_type", "plaintext",
                "auth_data", JSON.createObjectNode().put("username", "alice").put("password", "wrong"))
                .path("errors").get(0).path("code").asInt());
        assertEquals(106, errorCode(new Device(), OptionsRequests.of()));
        ObjectNode old = JSON.createObjectNode().put("version", "1.0").put("request_id", "r1");
        old.putArray("commands").addObject().put("type", "get_options");
        assertEquals(203, JSON.readTree(alice.post("account", old.toString())).path("commands").get(0)
                .path("errors").get(0).path("code").asInt());

        Device forged = new Device();
        forged.setCookie("un-ss-data", alice.getUnSsData());
        forged.setCookie("un-ss-sign", "0" + alice.getUnSsSign());
        forged.urls.setServerConfig(alice.urls.serverConfig);
        try {
            forged.xmpp("forged");
            fail();
        } catch (org.jivesoftware.smack.sasl.SASLErrorException e) {
            // the server refused the cookie login issued no signature for
        }
    }

    @Test
    public void passwordResetAndRegistrationByEmail() throws Exception {
        Device alice = new Device();
        long id = alice.command("account", "signup", "username", "alice", "password", "secret1", "email", "alice@example.com")
                .path("account").path("id").asLong();
        alice.send(ForgotPassword.reset("alice@example.com"));
        ObjectNode token = JSON.createObjectNode().put("token", server.mailedCode(id, true));
        assertEquals(id, alice.command("account", "login", "auth_type", "confirm-token", "auth_data", token, "new_password", "secret2")
                .path("account").path("id").asLong());
        assertEquals(125, alice.command("account", "login", "auth_type", "confirm-token", "auth_data", token, "new_password", "secret3")
                .path("errors").get(0).path("code").asInt());
        assertEquals(103, login("alice", "secret1").path("errors").get(0).path("code").asInt());
        assertEquals(id, login("alice", "secret2").path("account").path("id").asLong());
        alice.send(new EmailConfirmationRequests.RequestEmailConfirmationRequest("alice2@example.com"));
        assertEquals(128, errorCode(alice, new AccountCommands.ConfirmEmailRequest("alice2@example.com", "x")));
        assertTrue(alice.send(new AccountCommands.ConfirmEmailRequest("alice2@example.com", server.mailedCode(id, false))).isSuccess());
        assertEquals("alice2@example.com", alice.command("account", "get_current_account").path("account").path("email").asText());

        long bob = new Device().command("account", "create", "email", "bob@example.com", "password", "secret1").path("data").path("id").asLong();
        ObjectNode byEmail = JSON.createObjectNode().put("login", "bob@example.com").put("password", "secret1");
        assertEquals(115, new Device().command("account", "login", "auth_type", "plaintext", "auth_data", byEmail).path("errors").get(0).path("code").asInt());
        try {
            alice.send(new ConfirmRegistration.Request("bob@example.com", "x"));
            fail();
        } catch (WiperApiException e) {
            assertEquals(128, WiperApiException.getErrorCode(e));
        }
        assertFalse(alice.send(new ConfirmRegistration.Request("bob@example.com", server.mailedCode(bob, false))).isAlreadyConfirmed());
        assertEquals(bob, new Device().command("account", "login", "auth_type", "plaintext", "auth_data", byEmail).path("account").path("id").asLong());
    }

    private JsonNode login(String username, String password) throws Exception {
        return new Device().command("account", "login", "auth_type", "plaintext",
                "auth_data", JSON.createObjectNode().put("username", username).put("password", password));
    }

    @Test
    public void messageReceiptAndHistoryBetweenTwoAccounts() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        AbstractXMPPConnection a = alice.xmpp("phone");
        AbstractXMPPConnection b = bob.xmpp("phone");
        PacketCollector inbox = b.createPacketCollector(new StanzaTypeFilter(Message.class));
        PacketCollector echoes = a.createPacketCollector(new StanzaTypeFilter(Message.class));

        Message hello = new Message(bob.jid(), Message.Type.chat);
        hello.setBody("hello bob");
        DeliveryReceiptRequest.addTo(hello);
        a.sendStanza(hello);
        Message got = inbox.nextResult(10000);
        assertEquals("hello bob", got.getBody());
        assertEquals(alice.jid(), got.getFrom().split("/")[0]);
        String historyId = ChatHistoryExtension.getChatHistoryId(got);
        assertNotNull(historyId);
        Message echo = echoes.nextResult(10000);
        assertEquals(hello.getStanzaId(), echo.getStanzaId());
        assertEquals(historyId, ChatHistoryExtension.getChatHistoryId(echo));

        Message receipt = new Message(got.getFrom(), Message.Type.chat);
        receipt.addExtension(new DeliveryReceipt(got.getStanzaId()));
        ChatHistoryExtension.setChatHistoryId(receipt, historyId);
        b.sendStanza(receipt);
        assertNotNull(echoes.nextResult(10000).getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
        JsonNode history = alice.command("chat-history", "select", "partner_id", bob.id, "count_older", 10).path("data");
        assertEquals(1, history.size());
        assertEquals(historyId, history.get(0).path("id").asText());
        assertEquals("received", history.get(0).path("status").asText());
        assertEquals(0, alice.command("whisper", "select", "partner_id", bob.id, "count_older", 10).path("data").size());
    }

    @Test
    public void attachmentUploadedForAChatIsReadOnlyByItsPartner() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        Device carol = signUp("carol");
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("callback", "{response}")
                .addFormDataPart("attach", "note.txt", RequestBody.create(MediaType.parse("text/plain"), "hello"))
                .build();
        URI upload = alice.urls.getFileStorageUrl().resolve("account/" + alice.id + "/chathistory/" + bob.id);
        JsonNode stored = JSON.readTree(alice.http().newCall(new Request.Builder().url(upload.toURL()).post(body).build())
                .execute().body().string());
        assertEquals("note.txt", stored.path("original-name").asText());
        URI file = alice.urls.getFileStorageUrl().resolve(stored.path("vpath").asText());
        assertEquals("hello", bob.http().newCall(new Request.Builder().url(file.toURL()).build()).execute().body().string());
        assertEquals(404, carol.http().newCall(new Request.Builder().url(file.toURL()).build()).execute().code());
    }

    @Test
    public void whisperIsKeptApartFromTheChat() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        Message whisper = new Message(bob.jid(), Message.Type.chat);
        whisper.setBody("psst");
        whisper.addExtension(new org.jivesoftware.smack.packet.DefaultExtensionElement("whisper", "jabber:info:unison"));
        alice.xmpp("phone").sendStanza(whisper);
        JsonNode recent = bob.pollUntil("whisper", "select_recent");
        assertEquals(alice.id, recent.get(0).path("partner_id").asLong());
        assertEquals(1, recent.get(0).path("unread_messages").size());
        assertEquals(0, bob.command("chat-history", "select", "partner_id", alice.id, "count_older", 10).path("data").size());
    }

    @Test
    public void rosterSubscriptionAndPresence() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        AbstractXMPPConnection a = alice.xmpp("phone");
        AbstractXMPPConnection b = bob.xmpp("phone");
        PacketCollector requests = b.createPacketCollector(new StanzaTypeFilter(Presence.class));
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(bob.jid());
        a.sendStanza(subscribe);
        Presence asked = requests.nextResult(10000);
        assertEquals(Presence.Type.subscribe, asked.getType());
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo(alice.jid());
        PacketCollector seen = a.createPacketCollector(new StanzaTypeFilter(Presence.class));
        b.sendStanza(subscribed);
        b.sendStanza(new Presence(Presence.Type.available, "here", 0, Presence.Mode.chat));
        Presence presence;
        do {
            presence = seen.nextResult(10000);
        } while (!"here".equals(presence.getStatus()));
        assertEquals(bob.jid(), presence.getFrom().split("/")[0]);
        assertEquals(Presence.Mode.chat, presence.getMode());
        RosterPacket roster = (RosterPacket) a.createPacketCollectorAndSend(new RosterPacket()).nextResult(10000);
        RosterPacket.Item entry = roster.getRosterItems().iterator().next();
        assertEquals(bob.jid(), entry.getUser());
        assertEquals(RosterPacket.ItemType.to, entry.getItemType());

        JsonNode contact = alice.command("contact", "update", "data", JSON.createObjectNode().put("id", bob.id).put("is_favorite", true)).path("data");
        assertTrue(contact.path("is_favorite").asBoolean());
        JsonNode contacts = alice.command("contact", "select", "need_accounts", true).path("data");
        assertEquals(1, contacts.size());
        assertEquals(bob.id, contacts.get(0).path("id").asLong());
        assertEquals(110, alice.command("contact", "set_status", "id", alice.id, "status", "muted").path("errors").get(0).path("code").asInt());
        alice.send(new BindSession.Request("instance-1", "alice-resource"));
        bob.send(new DeleteCommands.DeleteRequest(AccountId.fromLong(bob.id)));
        assertEquals(bob.id, alice.event("alice-resource", "account", "removed").path("key").path("account").asLong());
    }

    @Test
    public void roomMessageReachesTheMembersAsEvent() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        BindSession.Result bound = bob.send(new BindSession.Request("instance-1", "bob-resource"));
        assertFalse(bound.getData().isSessionExists());
        JsonNode room = alice.command("room", "create", "name", "team", "members", JSON.createArrayNode().add(bob.id)).path("data");
        String roomId = room.path("id").asText();
        JsonNode sent = alice.command("room_message", "send", "data", JSON.createObjectNode().put("room_id", roomId).put("type", "text").put("text", "hi all")).path("data");

        JsonNode message = bob.event("bob-resource", "room_message", "added").path("data").get(0);
        assertEquals(sent.path("id").asLong(), message.path("id").asLong());
        assertEquals(alice.id, message.path("from").asLong());
        alice.send(new BindSession.Request("instance-2", "alice-resource"));
        bob.send(new SetStatus.SetStatusRequest(FlakeId.fromString(roomId), RoomMessageId.fromLong(message.path("id").asLong()),
                MessageDeliveryStatus.read, Timestamp.now()));
        assertEquals(message.path("id").asLong(), alice.event("alice-resource", "room_event", "message_read_all").path("data").path("message_id").asLong());
        Device carol = signUp("carol");
        assertEquals(110, carol.command("room_message", "select", "data", JSON.createObjectNode().put("room_id", roomId).put("count_older", 5))
                .path("errors").get(0).path("code").asInt());
    }

    @Test
    public void callSignallingIsRoutedToTheOtherParty() throws Exception {
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        AbstractXMPPConnection a = alice.xmpp("phone");
        AbstractXMPPConnection b = bob.xmpp("phone");
        final List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        b.registerIQRequestHandler(new AbstractIqRequestHandler("jingle", "urn:xmpp:jingle:1", IQ.Type.set, org.jivesoftware.smack.iqrequest.IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ request) {
                heard.add(request.getFrom());
                return IQ.createResultIQ(request);
            }
        });
        IQ initiate = new IQ("jingle", "urn:xmpp:jingle:1") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("action", "session-initiate").attribute("sid", "call-1");
                xml.setEmptyElement();
                return xml;
            }
        };
        initiate.setType(IQ.Type.set);
        initiate.setTo(b.getUser());
        IQ answer = a.createPacketCollectorAndSend(initiate).nextResult(10000);
        assertEquals(IQ.Type.result, answer.getType());
        assertEquals(a.getUser(), heard.get(0));
    }

    @Test
    public void walletPaymentReachesThePayee() throws Exception {
        ProviderManager.addExtensionProvider(WalletExtension.ELEMENT_NAME, WalletExtension.NAMESPACE, new WalletExtension.WalletProvider());
        Device alice = signUp("alice");
        Device bob = signUp("bob");
        AbstractXMPPConnection b = bob.xmpp("phone");
        PacketCollector inbox = b.createPacketCollector(new StanzaTypeFilter(Message.class));
        Message payment = new Message(bob.jid(), Message.Type.chat);
        payment.addExtension(WalletExtension.of(java.util.Collections.singletonList(TransactionInfo.of("tx-1", "BTC"))));
        alice.xmpp("phone").sendStanza(payment);
        WalletExtension got = inbox.nextResult(10000).getExtension(WalletExtension.ELEMENT_NAME, WalletExtension.NAMESPACE);
        assertEquals("tx-1", got.transactions.get(0).ID);
        assertEquals("BTC", got.transactions.get(0).currency);
    }

    @Test
    public void purchaseStaysUnpaidUntilMarkedPaid() throws Exception {
        Device alice = signUp("alice");
        assertEquals(null, alice.send(SubmitSubscription.request("signed", "signature")).getData().getSubscriptionPeriod());
        server.markPaid(alice.id);
        assertNotNull(alice.send(SubmitSubscription.request("signed", "signature")).getData().getSubscriptionPeriod());
    }

    private static int errorCode(Device d, WiperApiConnection.Request<?> request) throws Exception {
        try {
            d.send(request);
            return 0;
        } catch (WiperApiException e) {
            return WiperApiException.getErrorCode(e);
        }
    }

    private Device signUp(String name) throws Exception {
        Device d = new Device();
        JsonNode signup = d.command("account", "signup", "username", name, "password", "secret1");
        d.id = signup.path("account").path("id").asLong();
        d.urls.setServerConfig(ApiRequest.getObjectMapper().treeToValue(signup.path("config"), ServerConfig.class));
        return d;
    }

    /** One install of the app: its cookies, and the requests it sends to the server's address. */
    final class Device implements AuthToken {
        final CookieManager cookies = new CookieManager();
        long id;
        final ServerUrls urls = new ServerUrls(server.uri());

        String jid() {
            return id + "@localhost";
        }

        @Override
        public String getUnSsData() {
            return cookie("un-ss-data");
        }

        @Override
        public String getUnSsSign() {
            return cookie("un-ss-sign");
        }

        OkHttpClient http() {
            return new OkHttpClient().setCookieHandler(cookies);
        }

        String cookie(String name) {
            for (HttpCookie c : cookies.getCookieStore().getCookies()) {
                if (c.getName().equals(name)) {
                    return c.getValue();
                }
            }
            return null;
        }

        void setCookie(String name, String value) {
            HttpCookie c = new HttpCookie(name, value);
            c.setPath("/");
            cookies.getCookieStore().add(urls.getApiUrl(), c);
        }

        <T> T send(WiperApiConnection.Request<T> request) throws Exception {
            return request.buildResult(post(request.getController().toString(), request.toJson()));
        }

        JsonNode command(String controller, String type, Object... fields) throws Exception {
            ObjectNode request = JSON.createObjectNode().put("version", ApiRequest.API_VERSION).put("request_id", "req-1");
            ObjectNode command = request.putArray("commands").addObject().put("request_id", "cmd-1").put("type", type);
            for (int i = 0; i < fields.length; i += 2) {
                command.set((String) fields[i], JSON.valueToTree(fields[i + 1]));
            }
            return JSON.readTree(post(controller, request.toString())).path("commands").get(0);
        }

        /** Polls the bound event session until an event of that entity and action comes. */
        JsonNode event(String resource, String entity, String action) throws Exception {
            String ack = "";
            for (int i = 0; i < 5; i++) {
                JsonNode polled = command("event", "get_notifications", "resource", resource, "ack_seq", ack);
                ack = polled.path("ack_seq").asText(ack);
                for (JsonNode e : polled.path("data")) {
                    if (e.path("entity").asText().equals(entity) && e.path("event").asText().equals(action)) {
                        return e;
                    }
                }
            }
            throw new AssertionError("no " + entity + "/" + action + " event");
        }

        JsonNode pollUntil(String controller, String type) throws Exception {
            for (int i = 0; i < 100; i++) {
                JsonNode data = command(controller, type).path("data");
                if (data.size() > 0) {
                    return data;
                }
                Thread.sleep(100);
            }
            throw new AssertionError(controller + "/" + type + " stayed empty");
        }

        String post(String controller, String body) throws Exception {
            Response response = http().newCall(new Request.Builder().url(urls.getJsonApiUrl().resolve(controller).toURL())
                    .post(RequestBody.create(JSON_TYPE, body)).build()).execute();
            assertEquals(200, response.code());
            assertEquals(JSON_TYPE, MediaType.parse(response.header("Content-Type")));
            return response.body().string();
        }

        /** Connects as the app does: the login config's XMPP address, X-SIGNED-COOKIE, then its presence. */
        AbstractXMPPConnection xmpp(String resource) throws Exception {
            URI uri = urls.getXmppUrl();
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setCompressionEnabled(true).setHost(uri.getHost()).setPort(uri.getPort()).setServiceName(urls.getDomain());
            XMPPTCPConnection connection = new XMPPTCPConnection(new DefaultConnectionConfigurator(true).configure(builder).build());
            connection.setUseStreamManagement(true);
            connections.add(connection);
            connection.connect();
            connection.login("<no-username>", SignedCookieSaslMechanism.signedCookieResponse(this), resource);
            connection.sendStanza(new Presence(Presence.Type.available));
            return connection;
        }
    }
}
