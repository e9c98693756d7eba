/*
 * Runs one-to-one audio calls by pairing Jingle signalling over XMPP with a WebRTC peer connection
 * and the device audio settings. A Jingle manager exists only while the XMPP backend connection is
 * up. Incoming stanzas arrive through incomingMessage and are dispatched by action, while outgoing
 * calls begin in startCall. Offer and answer SDP are produced asynchronously: askForOffer and
 * askForAnswer first create the peer connection if none exists, and WebRtcClientObserver calls
 * back into them once it is ready, then wraps the resulting SDP in a Jingle stanza and sends it.
 * The fields peerJID, offerJingleReq, offerSDP, initiator and isPC carry the current call between
 * these callbacks, and each state change made after construction is pushed to the registered
 * listeners.
 */
package com.ralvera.calls.callingService;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.ralvera.calls.rtc.jingle.RtcJingleManager;
import com.ralvera.calls.rtc.jingle.RtcJingleSdpExtractor;
import com.ralvera.calls.rtc.jingle.RtcJingleSession;
import com.ralvera.calls.rtc.jingle.RtcJingleSessionRequest;
import com.ralvera.calls.rtc.jingle.RtcJingleSessionRequestListener;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.calls.Call;
import com.ralvera.core.connection.XmppConnection;

import java.util.ArrayList;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.jingle.JingleSessionStateActive;
import org.jivesoftware.smackx.jingle.JingleSessionStatePending;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the request listener of each Jingle manager it creates and as a listener of every
 * session it opens, so both incoming stanzas and session closure come back here.
 */
public class JingleCallingService implements RtcJingleSessionRequestListener {
    private final static Logger log = LoggerFactory.getLogger(JingleCallingService.class);
    
    /**
     * Notified in insertion order on every state or quality change; null listeners are never
     * added, but a listener added twice is called twice.
     */
    private final ArrayList<JingleCallingServiceListener> callingServiceListeners;

    /**
     * Starts as ready and is changed only through setCallingState, so listeners see each
     * transition.
     */
    private CallingState callingState;
    
    private boolean autoanswer;
    
    /**
     * Null while no XMPP backend is connected; isCallsAvailable reads this, and the matching
     * connection is kept so that only its own close event clears the manager.
     */
    private RtcJingleManager jingleManager;
    private Connection jingleManagerConnection;
    private final AudioManager audioManager;
    private boolean isLoudspeaker;
    private final ToneGenerator toneGenerator;
    /**
     * True while a ringback tone started by playRBT has not yet been stopped; it keeps the tone
     * from being restarted or stopped twice.
     */
    private boolean isRBT;
    private final WebRtcClient webrtcClient;
    /**
     * The session-initiate request of the current incoming call: acceptCall reads its SDP,
     * onAnswer builds the answer stanza from it, and rejectCall falls back to it when no session
     * exists.
     */
    private RtcJingleSessionRequest offerJingleReq;
    /**
     * Whether the WebRTC peer connection exists; set by onPeerConnectionCreated and cleared in
     * endLocalCall.
     */
    private boolean isPC;
    private final WebRtcClientObserver localObserver;
    /**
     * Peer of the current call, used by the observer callbacks and by startOutgoingCall and
     * startIncomingCall to look up the session.
     */
    private String peerJID;
    /**
     * Remote offer held while the peer connection is still being created for an answering call.
     */
    private String offerSDP;
    /**
     * Tells onPeerConnectionCreated whether to continue with an offer for an outgoing call or with
     * an answer for an incoming one.
     */
    private boolean initiator;

    public JingleCallingService(final Context context, WiperClientContext wiperContext) {
        // Done first, so the Jingle extensions are registered before the backend listener below
        // can create a manager.
        JingleInitializer.initialize();

        // The manager's lifetime follows the XMPP connection: it is created on each establishment
        // and dropped on close, which makes isCallsAvailable reflect connectivity.
        wiperContext.getXmppConnection().addBackendListener(new XmppConnection.BackendListener() {
            @Override
            public void onConnectionEstablished(Connection backend) {
                createJingleManager(backend);
            }

            @Override
            public void onConnectionClosed(Connection backend) {
                destroyJingleManager(backend);
            }
        });

        setAutoAnswer(false);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Audio starts in normal mode; MODE_IN_CALL is set only once the peer connection is
        // established, and endLocalCall returns to this mode.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        isLoudspeaker = false;
        // One generator on the voice-call stream at maximum volume serves both the ringback and
        // the busy tone.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        isRBT = false;

        webrtcClient = new WebRtcClient(context);
        isPC = false;
        localObserver = new WebRtcClientObserver();

        callingServiceListeners = new ArrayList<JingleCallingServiceListener>();

        // Set directly, without notifying, since no listener can be registered yet.
        callingState = CallingState.ready;


        log.debug("Calling service created successfully");
    }

    private void createJingleManager(Connection connection) {
        jingleManager = new RtcJingleManager(connection, null);
        jingleManagerConnection = connection;
        // Incoming Jingle requests on this connection now reach incomingMessage.
        jingleManager.addJingleSessionRequestListener(this);
    }

    private void destroyJingleManager(Connection connection) {
        // Compares by identity, so a close event from an older connection does not discard the
        // manager of a newer one.
        if(connection == jingleManagerConnection) {
            jingleManager = null;
            jingleManagerConnection = null;
        }
    }

    public boolean isCallsAvailable() {
        return jingleManager != null;
    }

    public void addJingleCallingServiceListener(JingleCallingServiceListener listener) {
        if(listener != null) {
            callingServiceListeners.add(listener);
        }
    }

    @Override
    public void incomingMessage(RtcJingleSessionRequest request) {
        // handle Jingle action
        JingleAction action = request.getJingle().getAction();
        // The reason element is optional in a stanza; when it is absent the value stays null and
        // endCall receives null.
        Reason reason = null;
        if (request.getJingle().getReason() != null)
            reason = request.getJingle().getReason().getReason();

        switch(action)
        {
            case SESSION_INITIATE:
                processIncomingCall(request);
                break;
            case SESSION_ACCEPT:
                receiveRemote(request);
                break;
            case SESSION_TERMINATE:
                // The terminate is acknowledged first, then the call is torn down locally without
                // sending a terminate back, since the peer has already ended it.
                sendACK(request.getJingle());
                endCall(request.getFrom(), reason, false); // terminate peer stream
                break;
            default:
                // Other actions are only logged and are not acknowledged.
                log.warn("undefined action {}", action.toString());
                break;
        }
    }

    @Override
    public void sessionClosed() {
        // Returns to ready only when the closed session was the last one; otherwise the state is
        // left unchanged.
        if (jingleManager != null && jingleManager.areAnySessionsRemained()) {
            log.error("NOT EMPTY SESSION LIST: {}");
        } else {
            setCallingState(CallingState.ready, null);
        }

        log.error("CURRENT STATE: {}", callingState);
    }

    private void setCallingState(CallingState newState, String peerJid) {
        // Updates to the current state are dropped, so listeners only hear real transitions; for
        // example, startCall while already calling does not notify again.
        if (!callingState.equals(newState)) {
            callingState = newState;

            triggerCallingStateChanged(callingState, peerJid);
        }
    }

    public CallingState getCallingState() {
        return callingState;
    }

    private void triggerCallingStateChanged(CallingState newState, String peerJid) {
        // Listeners run synchronously on whichever thread changed the state.
        for(JingleCallingServiceListener jingleCallingServiceListener : callingServiceListeners) {
            jingleCallingServiceListener.onCallingStateChanged(newState, peerJid);
        }
    }

    private void triggerCallQualityChanged(Call.Quality newQuality, String peerJid) {
        for(JingleCallingServiceListener jingleCallingServiceListener : callingServiceListeners) {
            jingleCallingServiceListener.onCallQualityChanged(newQuality, peerJid);
        }
    }

    public final void setAutoAnswer(boolean enable) {
        autoanswer = enable;
    }

    public final boolean isAutoAnswerEnabled() {
        return autoanswer;
    }

    /**
     * Returns false without a connection, from any state other than ready or calling, or when the
     * session cannot be created; otherwise the offer is built asynchronously, so true only means
     * the call has started.
     */
    public boolean startCall(String jid) {
        if (!isCallsAvailable()) {
            return false;
        }

        log.debug("calling to {}", jid);
        // An existing calling state is also accepted, so startCall can be repeated while an
        // outgoing call is pending.
        if (callingState != CallingState.ready && callingState != CallingState.calling ) {
            log.error("trying to call from incorrect state {}", callingState);
            return false;
        }

        try {
            // Set before the session is created, so listeners hear calling while the offer is
            // still being produced.
            setCallingState(CallingState.calling, jid);
            RtcJingleSession session = jingleManager.createOutgoingJingleSession(jid);
            session.addListener(this); // in order to listen for ACK messages
            peerJID = jid;
            // Continues in WebRtcClientObserver: onOffer later sends the session-initiate through
            // startOutgoingCall.
            askForOffer();

            return true;
        } catch (XMPPException ex) {
            log.error("Failed to start outgoing call due to exception", ex);
            return false;
        }
    }

    private void processIncomingCall(RtcJingleSessionRequest request) {
        if (!isCallsAvailable()) {
            return;
        }

        // Kept for rejectCall and acceptCall; when the call is refused busy the earlier request is
        // restored after the rejection.
        RtcJingleSessionRequest previousReq = offerJingleReq;
        offerJingleReq = request; // keep remote session-initiate stanza

        // A session-initiate is taken only in ready; in any other state the new peer is refused as
        // busy.
        if (callingState == CallingState.ready) {
            try {
                // sendACK looks the session up by the stanza's initiator, so the session must
                // exist before the acknowledgement below is sent.
                RtcJingleSession session = jingleManager.createIncomingJingleSession(request);
                String peerJid = session.getInitiator();
                session.addListener(this); // in order to listen for ACK messages

                sendACK(request.getJingle());

                setCallingState(CallingState.incoming, peerJid);

                // With auto-answer the call goes straight to acceptCall, after listeners have
                // already heard incoming.
                if (autoanswer) {
                    acceptCall(peerJid);
                }
            } catch (XMPPException ex) {
                log.error("Failed to process incoming call, due to exception", ex);
            }
        } else {
            log.warn("received incoming call in incorrect state");
            // rejectCall rejects offerJingleReq when no session exists for the sender, which is
            // why the new request was stored before this call.
            rejectCall(request.getFrom(), Reason.BUSY);
            offerJingleReq = previousReq;
        }
    }

    /**
     * Needs offerJingleReq from an earlier session-initiate; its SDP becomes the remote offer, and
     * the answer is sent later by onAnswer.
     */
    public void acceptCall(String peerJid) {
        log.debug("accept incoming call from {}", peerJid);
        String SdpString = RtcJingleSdpExtractor.getSdpFromJingle(offerJingleReq.getJingle());

        peerJID = peerJid;
        askForAnswer(SdpString);
    }

    /**
     * Does nothing without a connection, and a null reason becomes DECLINE; any exception is
     * logged and swallowed, so the caller gets no failure signal.
     */
    public void rejectCall(String peerJid, Reason reason) {
        boolean callsAvailable = isCallsAvailable();
        try {
            if (callsAvailable) {
                if (reason == null) {
                    reason = Reason.DECLINE;
                }

                // An existing session is terminated through that session; without one, the stored
                // session-initiate request is rejected directly.
                RtcJingleSession session = jingleManager.getSession(peerJid);
                if (session == null) {
                    offerJingleReq.reject(reason);
                } else {
                    session.terminate(reason);
                }

                log.debug("reject incoming call from {}", peerJid);
            }
        } catch (Exception e) {
            log.error("failed reject call due to exception ", e);
        }
    }

    /**
     * Ringback and Bluetooth SCO are stopped even when peerJid is empty, after which the method
     * returns early. Otherwise it closes the peer connection and resets audio before ending the
     * Jingle session: true sends a terminate to the peer, and false only ends the session locally.
     */
    public void endCall(String peerJid, Reason reason, boolean sendRemoteTermination) {
        stopRBT();

        audioManager.stopBluetoothSco();

        if (StringUtils.isNotEmpty(peerJid)) {
            log.debug("dropping call with {}, reason: {}", peerJid, reason);
        } else {
            log.warn("peerJid is empty");
            return;
        }

        endLocalCall();


        if (sendRemoteTermination) {
            terminateRemoteSession(peerJid, reason);
        } else {
            terminateLocalSession(peerJid, reason);
        }
    }

    private void endLocalCall() {
        if (isPC) {
            isPC = false;
            // From here on endCall uses its own peerJid argument, so clearing this field does not
            // affect the session lookup that follows.
            peerJID = null;

            webrtcClient.closePeerConnection();
            log.debug("Peer Connection closed");
        }

        // Speaker and audio mode are reset whether or not a peer connection existed.
        toggleSpeaker(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void terminateLocalSession(String peerJid, Reason reason) {
        if (isCallsAvailable()) {
            try {
                RtcJingleSession session = jingleManager.getSession(peerJid);
                if (session != null) {
                    // The busy tone plays only when the peer's terminate carried BUSY.
                    if (Reason.BUSY.equals(reason)) {
                        playBusyTone();
                    }

                    session.remoteTerminate();
                }
            } catch (Exception e) {
                log.error("session termination failed due to exception ", e);
            }

            // Returns to ready once no session remains, even if terminating threw.
            if (!jingleManager.areAnySessionsRemained()) {
                setCallingState(CallingState.ready, null);
            }
        }
    }

    private void terminateRemoteSession(String peerJid, Reason reason) {
        if (isCallsAvailable()) {
            try {
                RtcJingleSession session = jingleManager.getSession(peerJid);
                if (session != null) {
                    // A null reason is sent as SUCCESS.
                    session.terminate((reason == null) ? Reason.SUCCESS : reason);
                }
            } catch (Exception e) {
                log.error("session termination failed due to exception ", e);
            }

            if (!jingleManager.areAnySessionsRemained()) {
                setCallingState(CallingState.ready, null);
            }
        }
    }

    public void setIceServer(String turnServerURL, String username, String pwd) {
        webrtcClient.setIceServer(turnServerURL, username, pwd);
    }

    public boolean toggleMute(boolean enable) {
        return webrtcClient.toggleMute(enable);
    }

    public boolean isMuted() {
        return webrtcClient.isMuted();
    }

    /**
     * Returns the requested value rather than reading it back from the audio manager.
     */
    public boolean toggleSpeaker(boolean turnLoud) {
        audioManager.setSpeakerphoneOn(turnLoud);
        isLoudspeaker = turnLoud;

        return isLoudspeaker;
    }

    public boolean isLoud() {
        return isLoudspeaker;
    }

    public boolean isRBTplaying() {
        return isRBT;
    }

    public void playRBT() {
        // Ringback is started only once; further calls are ignored until stopRBT.
        if (!isRBT) {
            isRBT = true;
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        }
    }

    public void stopRBT() {
        if (isRBT) {
            toneGenerator.stopTone();
            isRBT = false;
        }
    }

    public void playBusyTone() {
        // Stops by itself after 3000 ms. Because isRBT is cleared, stopRBT does not cut it short.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 3000);
        isRBT = false;
    }

    private void sendACK(JingleIQ request) {
        // Skips the acknowledgement silently when there is no connection or no matching session.
        if (isCallsAvailable()) {
            // Uses the stanza's initiator as the session key for a session-initiate, and the
            // sender for any other action.
            String peerJid = (request.getAction() == JingleAction.SESSION_INITIATE)
                    ? request.getInitiator() : request.getFrom();

            RtcJingleSession session = jingleManager.getSession(peerJid);
            if (session != null) {
                IQ ack = session.createAck(request);
                session.sendPacket(ack);
                log.debug("ACK message on {} action sent", request.getAction());
            }
        }
    }

    private void startOutgoingCall(JingleIQ packet) {
        if (isCallsAvailable()) {
            RtcJingleSession session = jingleManager.getSession(peerJID);

            if (session == null) {
                log.error("session with {} not found", peerJID);
            } else {
                // The session takes the stanza's sid and enters pending before the
                // session-initiate is sent; its listeners are set up only after sending.
                session.setSid(packet.getSID());
                session.setSessionState(JingleSessionStatePending.getInstance());
                session.sendPacket(packet);
                session.setupListeners();
            }
        }
    }

    private void startIncomingCall(IQ packet) {
        if (isCallsAvailable()) {
            RtcJingleSession session = jingleManager.getSession(peerJID);
            // Marks the session active, then sends the session-accept that carries the local
            // answer.
            session.setSessionState(JingleSessionStateActive.getInstance());
            session.sendPacket(packet);
            session.setupListeners();
        }
    }

    /**
     * Handles the peer's session-accept on an outgoing call: it acknowledges the stanza, marks the
     * session active and hands the answer SDP to WebRTC, and onPeerConnectionEstablished later
     * reports the call as established.
     */
    private void receiveRemote(RtcJingleSessionRequest request) {
        if (isCallsAvailable()) {
            log.debug("received session-accept: {}", request.getJingle().toXML());
            sendACK(request.getJingle());

            String peerJid = request.getFrom();
            RtcJingleSession session = jingleManager.getSession(peerJid);

            if (session == null) {
                log.error("Got remote session request {}, but there was no session with this peer {}", request, peerJid);
            } else {
                // peerJID is rebound to the stanza's sender, the key under which the session was
                // found.
                peerJID = peerJid;
                session.setSessionState(JingleSessionStateActive.getInstance());

                final String sdpString = RtcJingleSdpExtractor.getSdpFromJingle(request.getJingle());

                log.debug("Remote SDP: {}", sdpString);
                webrtcClient.receiveRemoteDescription("answer", sdpString);
            }
        }
    }

    /**
     * The first call only creates the peer connection; onPeerConnectionCreated calls back here
     * with isPC true, and that second pass requests the offer, which arrives in onOffer.
     */
    private void askForOffer() {
        if (isPC) {
            webrtcClient.createOffer();
        } else {
            initiator = true;
            webrtcClient.createPeerConnection(localObserver, initiator);
        }
    }

    /**
     * offerSDP carries the remote offer across the asynchronous creation of the peer connection;
     * once the connection exists, an empty SDP is only logged and no answer is produced.
     */
    private void askForAnswer(final String remoteSDP) {
        if (isPC) {
            if (StringUtils.isNotEmpty(remoteSDP)) {
                webrtcClient.receiveRemoteDescription("offer", remoteSDP);
            } else {
                log.error("no sdp provided {}", remoteSDP);
            }
        } else {
            initiator = false;
            offerSDP = remoteSDP;
            webrtcClient.createPeerConnection(localObserver, initiator);
        }
    }

    /**
     * Turns WebRtcClient events into Jingle stanzas and state changes, using the outer fields for
     * the current peer.
     */
    public class WebRtcClientObserver implements WebRtcListener {

        @Override
        public void onAnswer(final String sdpAnswer) {
            log.debug("Answer SDP is ready");

            // The stored session-initiate is passed as the basis of the answer stanza, so an
            // incoming call must have been processed first.
            final JingleIQ answerIQ = RtcJingleSdpExtractor.buildJingleWithSdp(sdpAnswer, offerJingleReq.getJingle());

            try {
                startIncomingCall(answerIQ);
            } catch (Exception e) {
                log.error("failed to send answer. Caught exception ", e);
            }
        }

        @Override
        public void onOffer(final String sdpOffer) {
            log.debug("Offer SDP is ready");

            // No template is passed for an offer; startOutgoingCall then gives the session the sid
            // of this stanza.
            final JingleIQ offerIQ = RtcJingleSdpExtractor.buildJingleWithSdp(sdpOffer, null);

            try {
                startOutgoingCall(offerIQ);
            } catch (Exception e) {
                log.error("failed to send invite. Caught exception ", e);
            }
        }

        @Override
        public void onPeerConnectionCreated() {
            log.debug("peerConnection is ready");
            isPC = true;

            if (initiator) {
                askForOffer();
            } else {
                askForAnswer(offerSDP);
            }
        }

        @Override
        public void onPeerConnectionEstablished() {
            log.debug("Connection Established");
            // The state reaches inCall only here, after the media connection is established rather
            // than after signalling.
            setCallingState(CallingState.inCall, peerJID);

            stopRBT();
            // Call audio mode and Bluetooth SCO start only now; endCall reverses both.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.startBluetoothSco();
        }

        @Override
        public void onCallQualityChanges(final Call.Quality callQuality) {
            log.debug("call quality changed to: " + callQuality.toString());

            triggerCallQualityChanged(callQuality, peerJID);
        }

        @Override
        public void onConnectionFailed() {
            // Handled like a local hang-up with CONNECTIVITY_ERROR, so the peer is sent a
            // terminate.
            endCall(peerJID, Reason.CONNECTIVITY_ERROR, true);
        }
    }
}
