package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.call.AudioCallActivity_;
import com.ralvera.android.ui.call.widget.CallOSDView;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.session.Signaling;
import com.ralvera.client.calls.Call;
import com.ralvera.stub.server.WiperServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * The call jobs as the program runs them: the app logs in through WiperClientService, its session's CallManager2 becomes
 * UiCallController's call source, and the other party, a bare XMPP/JSON client, reaches it through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebRtcShadows.Factory.class, WebRtcShadows.Connection.class, WebRtcShadows.Stream.class, WebRtcShadows.Track.class,
        WebRtcShadows.Source.class, CallJobsTest.Media.class})
public class CallJobsTest {
    /** MediaPlayer's native side: each sound the app loads (ringtone, dialing and call tones) plays for a second. */
    @Implements(MediaPlayer.class)
    public static class Media extends ShadowMediaPlayer {
        @Override
        public void setDataSource(DataSource dataSource) throws IOException {
            if (getMediaInfo(dataSource) == null) {
                addMediaInfo(dataSource, new MediaInfo(1000, 0));
            }
            super.setDataSource(dataSource);
        }
    }

    private final ListeningScheduledExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
    private final WiperApplication app = (WiperApplication) RuntimeEnvironment.getApplication();
    private WiperServer server;
    private AbstractXMPPConnection peerXmpp;

    @Before
    public void start() throws Exception {
        SASLAuthentication.registerSASLMechanism(new SignedCookieSaslMechanism());
        RtcJingleManager.registerProviders();
        server = WiperServer.start();
    }

    @After
    public void stop() throws Exception {
        // logs out and forgets the account, so the next test signs in afresh
        WiperClientService.disconnectClient();
        idle();
        for (android.accounts.Account account : android.accounts.AccountManager.get(app).getAccounts()) {
            android.accounts.AccountManager.get(app).removeAccountExplicitly(account);
        }
        // the login's account slot outlives this test's application
        final java.util.concurrent.Future<?> slot = com.ralvera.PurchaseResult.getAccountSlot().removeCurrentAccount();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return slot.isDone();
            }
        });
        executor.shutdownNow();
        peerXmpp.disconnect();
        server.stop();
    }

    @Test
    public void incomingCallRingsIsAnsweredOnTheCallScreenShowsTheOverlayAndIsHungUp() throws Exception {
        Map<String, String> callee = JingleSignalingTest.signUp(server, "callee");
        peerXmpp = JingleSignalingTest.connect(JingleSignalingTest.signUp(server, "caller"));
        BlockingQueue<JingleIq> atPeer = new LinkedBlockingQueue<>();
        RtcJingleManager peerManager = JingleSignalingTest.listen(new RtcJingleManager(peerXmpp), atPeer);
        final WiperClient client = logIn("callee");
        // the session's XMPP connection opens after the login; a task run before it fails, and one run while it is still
        // connecting runs at once: the caller's session-initiate reaches only a logged-in (bound) connection
        final ListenableFuture<?>[] xmpp = new ListenableFuture<?>[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (xmpp[0] == null || xmpp[0].isDone() && !succeeded(xmpp[0])) {
                    xmpp[0] = client.api.getXmppConnectionHandler().executeTask(new XmppConnectionHandler.ConnectionTask<Void>() {
                        @Override
                        public ListenableFuture<Void> execute(XMPPConnection connection) {
                            return connection.isAuthenticated() ? Futures.<Void>immediateFuture(null)
                                    : Futures.<Void>immediateFailedFuture(new IllegalStateException("not logged in"));
                        }
                    });
                }
                return succeeded(xmpp[0]);
            }
        });

        CallParameters.CallParametersBuilder parameters = CallParameters.builder();
        parameters.initiator = true;
        parameters.localVoiceOn = true;
        parameters.iceServers = ImmutableList.of();
        parameters.preferredSignalingTransport = Signaling.Transport.Jingle;
        JingleIqFactory factory = new JingleIqFactory(new OffsetClock());
        CallSession peer = new CallSession(app, WebRtcPeerConnection.create(app, executor), executor, JingleSignalingTest.opponent(callee.get("jid")),
                false, parameters.build(), new JingleSignaling(peerManager, factory, null, "call-9", executor));

        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent next = Shadows.shadowOf(app).getNextStartedActivity(); next != null && started[0] == null; next = Shadows.shadowOf(app).getNextStartedActivity()) {
                    started[0] = AudioCallActivity_.class.getName().equals(next.getComponent().getClassName()) ? next : null;
                }
                return started[0] != null;
            }
        });
        assertEquals(AudioCallActivity_.class.getName(), started[0].getComponent().getClassName());
        assertEquals("call-9", started[0].getStringExtra("com.ralvera.android.call.UUID"));
        final Call call = app.callController.getRegistry().getCall("call-9");
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());

        ActivityController<AudioCallActivity_> screen = Robolectric.buildActivity(AudioCallActivity_.class, started[0]).setup();
        idle();
        screen.get().findViewById(R.id.answer_call).performClick();
        idle();
        assertFalse(audio.getMode() == AudioManager.MODE_RINGTONE);
        peer.onRemoteAnswer(JingleSignalingMessage.fromJingle(JingleSignalingTest.next(atPeer, JingleActionEnum.SESSION_ACCEPT)));
        peer.onRemoteIceCandidates(JingleSignalingMessage.fromJingle(JingleSignalingTest.next(atPeer, JingleActionEnum.TRANSPORT_INFO)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.getState() == Call.State.InCall;
            }
        });
        idle();
        assertFalse(screen.get().isFinishing());
        assertTrue(screen.get().findViewById(R.id.open_chat).getHeight() > 0); // the buttons fit the screen

        // an audio call connects on the earpiece; the speaker button switches the loudspeaker on
        assertFalse(audio.isSpeakerphoneOn());
        screen.get().findViewById(R.id.call_speaker_btn).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(callOverlayShown());
        // leaving the call screen shows the floating call overlay
        screen.pause();
        idle();
        assertTrue(callOverlayShown());
        // tapping the overlay brings the (audio) call screen back
        Shadows.shadowOf(app).clearNextStartedActivities();
        callOverlay().findViewById(R.id.call_area).performClick();
        Intent back = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AudioCallActivity_.class.getName(), back.getComponent().getClassName());
        assertEquals("call-9", back.getStringExtra("com.ralvera.android.call.UUID"));
        screen.resume();
        idle();
        assertFalse(screen.get().isFinishing());

        // the caller hangs up: the call screen closes
        peer.dropCall(CallStatus.success);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.getState() == Call.State.CallFinished && app.callController.getRegistry().isEmpty() && screen.get().isFinishing();
            }
        });
        assertEquals(CallFSM.CallState.Dropping, peer.callFsm.getCurrentState());
        // the connecting and call-ended sounds have no vibration pattern, so nothing asked the Vibrator for one
        assertEquals(ImmutableList.of(), ShadowLog.getLogsForTag("Vibrator"));
    }

    @Test
    public void outgoingCallFromAContactSignalsTheCalleeAndHungUpWhileRingingIsAMissedCallInBothChats() throws Exception {
        Map<String, String> caller = JingleSignalingTest.signUp(server, "caller");
        Map<String, String> callee = JingleSignalingTest.signUp(server, "callee");
        AbstractXMPPConnection callerXmpp = subscribed(caller, callee);
        command(callee, "event", "bind", "resource", "peer");
        Thread.sleep(500);
        callerXmpp.disconnect();

        final WiperClient client = logIn("caller");
        final AccountId calleeId = AccountId.parse(callee.get("jid").split("@")[0]);
        // the callee is in the app's contact list once its first sync has run
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.contactsRepository.getContactById(calleeId) != null;
            }
        });

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final ListenableFuture<Boolean> placed = UiUtils.startCall(host, calleeId);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return placed.isDone();
            }
        });
        assertTrue(placed.get());
        Intent screen = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(AudioCallActivity_.class.getName(), screen.getComponent().getClassName());
        String cid = screen.getStringExtra("com.ralvera.android.call.UUID");

        JsonNode offer = event(callee, "session_initiate");
        assertEquals(cid, offer.path("cid").asText());
        assertTrue(offer.path("sdp").asText(), offer.path("sdp").asText().contains("m=audio 9 RTP/SAVPF 103 111\r\n"));

        Chat2 chat = (Chat2) client.contactsRepository.getContactById(calleeId).getChat();
        PacketCollector atCallee = peerXmpp.createPacketCollector(new StanzaExtensionFilter(UnisonCallRecord.ELEMENT_NAME, UnisonCallRecord.NAMESPACE));
        Activity callScreen = Robolectric.buildActivity(AudioCallActivity_.class, screen).setup().get();
        idle();
        callScreen.findViewById(R.id.end_call).performClick();
        idle();
        assertEquals(cid, event(callee, "session_terminate").path("cid").asText());

        // hung up while the callee rang: the call screen closes, and both chats list the call, missed at the callee's
        await(callScreen::isFinishing);
        await(() -> chat.peek().isPresent() && chat.peek().get().getCallRecord() != null);
        assertEquals(cid, chat.peek().get().getCallRecord().getCallID());
        UnisonCallRecord missed = atCallee.nextResult(5000).getExtension(UnisonCallRecord.ELEMENT_NAME, UnisonCallRecord.NAMESPACE);
        assertEquals(cid, missed.cid);
        assertEquals(client.getSession().getId(), missed.from);
        assertEquals(CallRecord2.Disposition.CANCEL, missed.disposition);
    }

    @Test
    public void callFromAnAccountTheAppHasNotLoadedRingsOverJsonAndAContactsCallAfterItRingsToo() throws Exception {
        Map<String, String> callee = JingleSignalingTest.signUp(server, "callee");
        Map<String, String> friend = JingleSignalingTest.signUp(server, "friend");
        Map<String, String> stranger = JingleSignalingTest.signUp(server, "stranger");
        AbstractXMPPConnection calleeXmpp = subscribed(callee, friend);
        Thread.sleep(500);
        calleeXmpp.disconnect();
        final WiperClient client = logIn("callee");
        await(() -> client.contactsRepository.getContactById(AccountId.fromLong(server.accountId("friend"))) != null);

        // the stranger is in no contact list: its call rings, and it cancels
        signal(stranger, "session_initiate", "call-1", callee, "cancel");
        assertEquals("call-1", ringing().getStringExtra("com.ralvera.android.call.UUID"));
        signal(stranger, "session_terminate", "call-1", callee, "cancel");
        await(() -> app.callController.getRegistry().isEmpty());
        // the contact's call after it rings too
        signal(friend, "session_initiate", "call-2", callee, "cancel");
        assertEquals("call-2", ringing().getStringExtra("com.ralvera.android.call.UUID"));
        // the contact hangs up without giving a reason: the call ends all the same
        signal(friend, "session_terminate", "call-2", callee, null);
        await(() -> app.callController.getRegistry().isEmpty());
    }

    /** The subscriber asks the contact (online as peerXmpp, accepting all) for its presence; the subscriber's connection, to close once the server took it. */
    private AbstractXMPPConnection subscribed(Map<String, String> subscriber, Map<String, String> contact) throws Exception {
        peerXmpp = JingleSignalingTest.connect(contact);
        Roster.getInstanceFor(peerXmpp).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        peerXmpp.sendStanza(new Presence(Presence.Type.available));
        AbstractXMPPConnection xmpp = JingleSignalingTest.connect(subscriber);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(contact.get("jid"));
        xmpp.sendStanza(subscribe);
        return xmpp;
    }

    private WiperClient logIn(String username) throws Exception {
        final ListenableFuture<WiperClient> client = WiperClientService.connect(WiperAccountContainer.of(username, "secret1", server.uri(), null));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.isDone();
            }
        });
        assertTrue(app.callController.hasSession());
        return client.get();
    }

    /** The next call screen the app starts. */
    private Intent ringing() throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            for (Intent next = Shadows.shadowOf(app).getNextStartedActivity(); next != null && started[0] == null; next = Shadows.shadowOf(app).getNextStartedActivity()) {
                started[0] = AudioCallActivity_.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Sends a call's signalling message over the JSON API, as the app itself does (a null reason: none). */
    private void signal(Map<String, String> from, String type, String cid, Map<String, String> to, String reason) throws Exception {
        ObjectNode data = new ObjectMapper().createObjectNode().put("cid", cid).put("sid", cid).put("initiator", from.get("jid").split("@")[0])
                .put("responder", to.get("jid").split("@")[0]).put("created", Timestamp.now().toString()).put("reason", reason)
                .put("sdp", WebRtcShadows.sdp(org.webrtc.SessionDescription.Type.OFFER));
        post(from, "call", new ObjectMapper().createObjectNode().put("type", type).set("data", data));
    }

    private boolean callOverlayShown() {
        return callOverlay() != null;
    }

    private View callOverlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof CallOSDView) {
                return view;
            }
        }
        return null;
    }

    private static boolean succeeded(ListenableFuture<?> future) {
        try {
            return future.isDone() && Futures.getDone(future) == null;
        } catch (Exception e) {
            return false;
        }
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's futures complete on it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Polls the peer's JSON event session for the next call event of that type. */
    private JsonNode event(Map<String, String> account, String type) throws Exception {
        for (int i = 0; i < 5; i++) {
            JsonNode polled = command(account, "event", "get_notifications", "resource", "peer", "ack_seq", account.get("ack"));
            account.put("ack", polled.path("ack_seq").asText(account.get("ack")));
            for (JsonNode e : polled.path("data")) {
                if (e.path("entity").asText().equals("call") && e.path("event").asText().equals(type)) {
                    return e.path("data");
                }
            }
        }
        throw new AssertionError("no call event " + type);
    }

    private JsonNode command(Map<String, String> account, String controller, String type, String... fields) throws Exception {
        ObjectNode command = new ObjectMapper().createObjectNode().put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            command.put(fields[i], fields[i + 1]);
        }
        return post(account, controller, command);
    }

    private JsonNode post(Map<String, String> account, String controller, JsonNode command) throws Exception {
        ObjectNode request = new ObjectMapper().createObjectNode().put("version", "2.1");
        request.putArray("commands").add(command);
        HttpURLConnection http = (HttpURLConnection) server.uri().resolve("json/" + controller).toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Cookie", "un-ss-data=" + account.get("un-ss-data") + "; un-ss-sign=" + account.get("un-ss-sign"));
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonNode answer = new ObjectMapper().readTree(http.getInputStream()).path("commands").get(0);
        assertNotNull(answer);
        return answer;
    }
}
