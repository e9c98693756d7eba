package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.session.Signaling;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.protocol.sapog.SignalingMessage;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.utils.observers.Observer;

import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Call signalling over Jingle between two sessions through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JingleSignalingTest {
    private final ListeningScheduledExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
    private final BlockingQueue<JingleIq> atCaller = new LinkedBlockingQueue<>();
    private final BlockingQueue<JingleIq> atCallee = new LinkedBlockingQueue<>();
    private final BlockingQueue<SignalingMessage> unsent = new LinkedBlockingQueue<>();
    private final UnsentMessageListener unsentListener = new UnsentMessageListener() {
        @Override
        public void onMessageUnsent(SignalingMessage message) {
            unsent.add(message);
        }
    };
    private final JingleIqFactory factory = new JingleIqFactory(new OffsetClock());
    private WiperServer server;
    private AbstractXMPPConnection callerXmpp;
    private AbstractXMPPConnection calleeXmpp;
    private RtcJingleManager callerManager;
    private RtcJingleManager calleeManager;

    @Before
    public void connect() throws Exception {
        SASLAuthentication.registerSASLMechanism(new SignedCookieSaslMechanism());
        RtcJingleManager.registerProviders();
        server = WiperServer.start();
        callerXmpp = connect(signUp(server, "caller"));
        calleeXmpp = connect(signUp(server, "callee"));
        callerManager = listen(new RtcJingleManager(callerXmpp), atCaller);
        calleeManager = listen(new RtcJingleManager(calleeXmpp), atCallee);
    }

    @After
    public void stop() throws Exception {
        executor.shutdownNow();
        callerXmpp.disconnect();
        calleeXmpp.disconnect();
        server.stop();
    }

    @Test
    public void outgoingCallIsAnsweredAndHungUp() throws Exception {
        JingleSignaling caller = new JingleSignaling(callerManager, factory, unsentListener, "call-1", executor);
        caller.startOutgoingSession(opponent(calleeXmpp.getUser()), "sid-1");
        caller.sendOffer("offer-sdp", false);

        JingleSignalingMessage offer = JingleSignalingMessage.fromJingle(next(atCallee, JingleActionEnum.SESSION_INITIATE));
        assertEquals("call-1", offer.getCid());
        assertEquals("sid-1", offer.getSid());
        assertEquals(Optional.of("offer-sdp"), offer.getSessionDescription());
        assertFalse(offer.isVideoProvided());
        assertTrue(factory.isFresh(offer));

        JingleSignaling callee = new JingleSignaling(calleeManager, factory, unsentListener, offer.getCid(), executor);
        callee.startIncomingSession(offer);
        callee.sendAnswer("answer-sdp", false);

        JingleIq accept = next(atCaller, JingleActionEnum.SESSION_ACCEPT);
        assertEquals("sid-1", accept.getSid());
        assertEquals("answer-sdp", JingleIqFactory.getSessionDescription(accept));
        caller.onRemoteAnswer(JingleSignalingMessage.fromJingle(accept));

        caller.sendTerminate(CallStatus.success);
        JingleIq terminate = next(atCallee, JingleActionEnum.SESSION_TERMINATE);
        assertEquals(Optional.of("success"), JingleSignalingMessage.fromJingle(terminate).getDropReason());
        assertTrue(unsent.isEmpty());
    }

    @Test
    @Config(shadows = {WebRtcShadows.Factory.class, WebRtcShadows.Connection.class, WebRtcShadows.Stream.class, WebRtcShadows.Track.class,
            WebRtcShadows.Source.class})
    public void callRingsIsAnsweredConnectsAndHangUpEndsBothSessions() throws Exception {
        ListeningScheduledExecutorService calleeExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        CallSession caller = session(true, calleeXmpp.getUser(), new JingleSignaling(callerManager, factory, unsentListener, "call-3", executor), executor);
        JingleSignalingMessage offer = JingleSignalingMessage.fromJingle(next(atCallee, JingleActionEnum.SESSION_INITIATE));
        CallSession callee = session(false, callerXmpp.getUser(), new JingleSignaling(calleeManager, factory, unsentListener, offer.getCid(), calleeExecutor),
                calleeExecutor);
        callee.onRemoteOffer(offer);
        await(callee, CallFSM.CallState.PreparingAnswer);
        callee.acceptCall();

        caller.onRemoteAnswer(JingleSignalingMessage.fromJingle(next(atCaller, JingleActionEnum.SESSION_ACCEPT)));
        callee.onRemoteIceCandidates(JingleSignalingMessage.fromJingle(next(atCallee, JingleActionEnum.TRANSPORT_INFO)));
        caller.onRemoteIceCandidates(JingleSignalingMessage.fromJingle(next(atCaller, JingleActionEnum.TRANSPORT_INFO)));
        await(caller, CallFSM.CallState.Connected);
        await(callee, CallFSM.CallState.Connected);

        caller.dropCall(CallStatus.success);
        callee.onRemoteDrop(JingleSignalingMessage.fromJingle(next(atCallee, JingleActionEnum.SESSION_TERMINATE)));
        await(caller, CallFSM.CallState.Dropping);
        await(callee, CallFSM.CallState.Dropping);
        assertEquals(Optional.of(SessionReason.success), CallSession.dropReasonFunction.apply(callee));
        calleeExecutor.shutdownNow();
    }

    private static CallSession session(boolean initiator, String opponentJid, Signaling signaling, ListeningScheduledExecutorService executor) {
        CallParameters.CallParametersBuilder parameters = CallParameters.builder();
        parameters.initiator = initiator;
        parameters.localVoiceOn = true;
        parameters.iceServers = ImmutableList.of();
        parameters.preferredSignalingTransport = Signaling.Transport.Jingle;
        Context context = RuntimeEnvironment.getApplication();
        return new CallSession(context, WebRtcPeerConnection.create(context, executor), executor, opponent(opponentJid), false, parameters.build(), signaling);
    }

    private static void await(CallSession session, CallFSM.CallState state) throws InterruptedException {
        for (int i = 0; i < 100 && session.callFsm.getCurrentState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, session.callFsm.getCurrentState());
    }

    @Test
    public void signalingWhileOfflineIsKeptAsUnsent() throws Exception {
        callerXmpp.disconnect();
        JingleSignaling caller = new JingleSignaling(callerManager, factory, unsentListener, "call-2", executor);
        caller.startOutgoingSession(opponent(calleeXmpp.getUser()), "sid-2");
        caller.sendOffer("offer-sdp", true);

        SignalingMessage message = unsent.poll(10, TimeUnit.SECONDS);
        assertEquals("call-2", message.getCid());
        assertTrue(message.isVideoProvided());
        assertTrue(atCallee.isEmpty());
    }

    static RtcJingleManager listen(RtcJingleManager manager, final BlockingQueue<JingleIq> received) {
        manager.addObserver(new Observer<RtcJingleManager.IncomingPackageNotifier>() {
            @Override
            public void handleUpdate(RtcJingleManager.IncomingPackageNotifier state) {
                if (state.jingleIQ != null) {
                    received.add(state.jingleIQ);
                }
            }
        });
        return manager;
    }

    static JingleIq next(BlockingQueue<JingleIq> queue, JingleActionEnum action) throws InterruptedException {
        List<JingleIq> others = new ArrayList<>();
        try {
            for (JingleIq iq = queue.poll(10, TimeUnit.SECONDS); iq != null; iq = queue.poll(10, TimeUnit.SECONDS)) {
                if (iq.getAction() == action) {
                    return iq;
                }
                others.add(iq);
            }
        } finally {
            queue.addAll(others);
        }
        throw new AssertionError("no " + action);
    }

    static CallOpponent opponent(final String jid) {
        return new CallOpponent() {
            public AccountId getPersonID() {
                return null;
            }

            public boolean canCall() {
                return true;
            }

            public Optional<String> getJID() {
                return Optional.of(jid);
            }

            public Optional<String> getName() {
                return Optional.absent();
            }
        };
    }

    static Map<String, String> signUp(WiperServer server, String username) throws Exception {
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/account").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"version\":\"2.1\",\"commands\":[{\"type\":\"signup\",\"username\":\"" + username
                    + "\",\"password\":\"secret1\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        JsonNode command = new ObjectMapper().readTree(http.getInputStream()).path("commands").get(0);
        JsonNode config = command.path("config");
        Map<String, String> account = new HashMap<>();
        account.put("jid", command.path("account").path("jid").asText());
        account.put("server", config.path("xmpp_server_list").get(0).asText());
        account.put("domain", config.path("xmpp_domain").asText());
        for (int i = 1; http.getHeaderFieldKey(i) != null; i++) {
            if (http.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                HttpCookie cookie = HttpCookie.parse(http.getHeaderField(i)).get(0);
                account.put(cookie.getName(), cookie.getValue());
            }
        }
        return account;
    }

    static AbstractXMPPConnection connect(final Map<String, String> account) throws Exception {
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
                }).getOrCreateConnection(URI.create(account.get("server")), account.get("domain"));
        connection.connect();
        connection.login("<no-username>", SignedCookieSaslMechanism.signedCookieResponse(new AuthToken() {
            @Override
            public String getUnSsData() {
                return account.get("un-ss-data");
            }

            @Override
            public String getUnSsSign() {
                return account.get("un-ss-sign");
            }
        }), "phone");
        return connection;
    }
}
