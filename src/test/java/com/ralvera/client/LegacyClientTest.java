package com.ralvera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.MoreExecutors;
import com.j256.ormlite.support.ConnectionSource;
import com.ralvera.AccountId;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.db.SQLiteConnectionSourceSupplier;
import com.ralvera.client.cache.DatabaseCacheImplementation;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.cookie.CookieStorage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.client.presence.MyPresence;
import com.ralvera.core.connection.SimpleUserProfile;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.db.DatabaseHelper;
import com.ralvera.core.struct.TAccount;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.utils.observers.Observer;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The legacy client (client.WiperClient, as the legacy login makes it) against the server stand-in: a whisper reaches the peer. */
@RunWith(RobolectricTestRunner.class)
public class LegacyClientTest {
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
    }

    @After
    public void tearDown() throws Exception {
        for (WiperClient client : new WiperClient[] {alice, bob}) {
            if (client != null) {
                client.disconnect();
            }
        }
        server.stop();
    }

    @Test
    public void whisperReachesThePeer() throws Exception {
        JsonNode a = signUp("alice");
        JsonNode b = signUp("bob");
        alice = client("alice", a);
        bob = client("bob", b);
        assertTrue(alice.connect().get(30, TimeUnit.SECONDS));
        assertTrue(bob.connect().get(30, TimeUnit.SECONDS));

        // bob adds alice to his contacts (as soon as his XMPP is up) and has her account before she writes
        final AccountId aliceId = AccountId.parse(a.path("account").path("id").asText());
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                try {
                    bob.getContacts().addToContacts(aliceId).get(5, TimeUnit.SECONDS);
                } catch (Exception notYet) {
                    return false;
                }
                return bob.getAccountController().getAccountStorage().get(aliceId) != null;
            }
        });

        assertHelloReachesBob(aliceId, b);
    }

    @Test
    public void messageFromAStrangerReachesTheReceiver() throws Exception {
        JsonNode a = signUp("alice");
        JsonNode b = signUp("bob");
        alice = client("alice", a);
        bob = client("bob", b);
        // bob has not added alice: her message comes from an account he does not have yet
        final CountDownLatch bobOnline = new CountDownLatch(1);
        bob.getContext().getXmppConnection().addBackendListener(new XmppConnection.BackendListener() {
            @Override
            public void onConnectionClosed(XMPPConnection connection) {
            }

            @Override
            public void onConnectionEstablished(XMPPConnection connection) {
                bobOnline.countDown();
            }
        });
        assertTrue(alice.connect().get(30, TimeUnit.SECONDS));
        assertTrue(bob.connect().get(30, TimeUnit.SECONDS));
        assertTrue(bobOnline.await(30, TimeUnit.SECONDS));

        assertHelloReachesBob(AccountId.parse(a.path("account").path("id").asText()), b);
    }

    @Test
    public void forcingTheSamePresenceNotifiesAgain() throws Exception {
        MyPresence presence = client("alice", signUp("alice")).getPresenceController().getMyPresence();
        final AtomicInteger notified = new AtomicInteger();
        presence.addObserver(new Observer<InstancePresence>() {
            @Override
            public void handleUpdate(InstancePresence updated) {
                notified.incrementAndGet();
            }
        });
        presence.forceSet(presence.get());
        assertEquals(1, notified.get());
    }

    @Test
    public void aStoredCookieExpiresOnceItsMaxAgeHasPassed() throws Exception {
        CookieStorage cookies = new CookieStorage(client("alice", signUp("alice")).getContext().getCache());
        BasicClientCookie cookie = new BasicClientCookie("un-ss-data", "token");
        cookie.setDomain("127.0.0.1");
        cookie.setExpiryDate(new Date(System.currentTimeMillis() + 1500)); // a max age of 1 s
        cookies.addCookie(cookie);
        Thread.sleep(2100);
        assertTrue(cookies.getCookies().get(0).isExpired(new Date()));
    }

    private void assertHelloReachesBob(AccountId aliceId, JsonNode b) throws Exception {
        final BlockingQueue<ChatMessage> inbox = new ArrayBlockingQueue<>(10);
        bob.getChats().addIncomingMessageListener(new IncomingMessageListener() {
            @Override
            public void onIncomingMessage(Chat chat, ChatMessage message) {
                inbox.add(message);
            }
        });

        TAccount peer = new TAccount();
        peer.setID(AccountId.parse(b.path("account").path("id").asText()));
        peer.setJID(b.path("account").path("jid").asText());
        Chat chat = alice.getChats().getWhisperWith(peer);
        // sent at once when XMPP is up, else kept undelivered and resent when it comes up
        chat.sendMessage("hello", Collections.<UploadData>emptyList(), Collections.<MediaItem>emptyList());

        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !inbox.isEmpty();
            }
        });
        ChatMessage received = inbox.poll();
        // the legacy chats keep a message's text as its XHTML body
        assertEquals("<body xmlns='http://www.w3.org/1999/xhtml'>hello</body>", received.getText());
        assertEquals(aliceId, received.getAuthor());
    }

    private WiperClient client(String name, JsonNode account) throws Exception {
        UserProfile profile = new SimpleUserProfile(AccountId.parse(account.path("account").path("id").asText()),
                name, "secret1", server.uri(), false, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        root.mkdirs();
        Supplier<ConnectionSource> db = Suppliers.memoize(new SQLiteConnectionSourceSupplier(RuntimeEnvironment.getApplication(), root));
        WiperClientConfig config = WiperClientConfig.builder()
                .setUserAgent("test")
                .setCacheImplementation(DatabaseCacheImplementation.of(root, profile, DatabaseHelper.of(db),
                        MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())))
                .setConverter(Converter.of(new Function<PersistentUploadData, UploadData>() {
                    @Override
                    public UploadData apply(PersistentUploadData input) {
                        return null;
                    }
                }))
                .setCallbackExecutor(MoreExecutors.directExecutor())
                .setCallbackThread(Thread.currentThread())
                .setDBConnectionSupplier(db)
                .setIsoCodeSupplier(Suppliers.ofInstance(Optional.<String>absent()))
                .build();
        return new WiperClient(profile, config);
    }

    private JsonNode signUp(String username) throws Exception {
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"version\":\"2.1\",\"commands\":[{\"type\":\"signup\",\"username\":\"" + username
                    + "\",\"password\":\"secret1\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        return new ObjectMapper().readTree(http.getInputStream()).path("commands").get(0);
    }
}
