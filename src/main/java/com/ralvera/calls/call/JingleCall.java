/*
 * Drives a WebRTC call over Jingle signaling, sharing one jingleSession across the steps. For an
 * outgoing call, createOutgoingSession must run before sendOffer. For an incoming call,
 * processIncomingCall stores the offer and acknowledges it, callAccepted turns the offer SDP into
 * an answer through createAnswer, and sendAnswer sends the session-accept. receiveRemoteAnswer and
 * processRemoteDrop acknowledge the remote packet and advance the session state. terminateCall
 * reads that state to choose between a remote-side and a local termination.
 */
package com.ralvera.calls.call;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.calls.jingle.RtcJingle;
import com.ralvera.calls.jingle.RtcJingleManager;
import com.ralvera.calls.jingle.RtcJingleSdpExtractor;
import com.ralvera.calls.jingle.RtcJingleSession;
import com.ralvera.calls.webrtc.WebRtcClient;
import com.ralvera.client.calls.DropReason;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Try;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleSessionStateActive;
import org.jivesoftware.smackx.jingle.JingleSessionStateEnded;
import org.jivesoftware.smackx.jingle.JingleSessionStatePending;

@Slf4j
public class JingleCall extends WebRtcCall {

    /**
     * Validate.notNull throws NullPointerException with the given message if the manager is null.
     */
    private final RtcJingleManager jingleManager;
    private final UUID callID;
    /**
     * Stays null until a create call succeeds. Only getSid and terminateCall check for null.
     */
    private RtcJingleSession jingleSession;
    /**
     * Set only for incoming calls. Its presence gates callAccepted and sendAnswer.
     */
    private RtcJingle pendingOffer;

    public JingleCall(WebRtcClient webRtcClient, RtcJingleManager jingleManager, UUID callID, boolean initiator) {
        super(webRtcClient, initiator);
        this.jingleManager = Validate.notNull(jingleManager, "JingleCall: RtcJingleManager is not initialized " +
                "(no internet connection)");
        this.callID = callID;
    }

    public void createOutgoingSession(String jid) {
        try {
            jingleSession = jingleManager.createOutgoingJingleSession(callID, jid);
            log.info("outgoing jingle session created, sid: {}", jingleSession.getSid());
        } catch (XMPPException e) {
            // On failure jingleSession stays null, so the failure is passed on to the caller.
            log.error("Failed to create jingle session {}", e);
            // The exception is rethrown because later steps such as sendOffer would fail on the
            // null session.
            throw new IllegalStateException("Failed to create jingle session", e);
        }
    }

    public void sendOffer(String offerSdp) {
        // build jingle IQ carrying the SDP payload
        RtcJingle offerIQ = RtcJingleSdpExtractor.buildJingleWithSdp(offerSdp, null);
        // The session adopts the sid of the built IQ, so later packets and getSid match the offer
        // that was sent.
        jingleSession.setSid(offerIQ.getSid());
        // Pending marks that the session is waiting for the remote answer. receiveRemoteAnswer
        // later moves it to Active.
        jingleSession.setSessionState(JingleSessionStatePending.getInstance());
        // send session-initiate
        jingleSession.sendPacket(offerIQ);
        // Listeners are attached only after the session-initiate has gone out.
        jingleSession.setupListeners();
        log.info("session initiate sent");
    }

    /**
     * On XMPPException the failure is only logged. pendingOffer is then not set, so a later
     * callAccepted yields the "Pending request missed" failure.
     */
    public void processIncomingCall(RtcJingle request) {
        try {
            jingleSession = jingleManager.createIncomingJingleSession(request);
            this.pendingOffer = request;
            sendACK(request);
            log.info("incoming jingle session created successfully");
        } catch (XMPPException e) {
            log.error("Failed to create jingle session {}", e);
        }
    }

    private void sendACK(RtcJingle request) {
        // The acknowledgement is built by the session from the received packet.
        jingleSession.sendPacket(jingleSession.createAck(request));
    }

    /**
     * Returns an already-failed future when no offer is stored. Otherwise the future comes from
     * createAnswer on the extracted offer SDP.
     */
    public ListenableFuture<String> callAccepted() {
        ListenableFuture<String> future;
        if (pendingOffer == null) {
            future = Futures.immediateFailedFuture(new Try.Failure("Pending request missed"));
        } else {
            final String offerSDP = RtcJingleSdpExtractor.getSdpFromJingle(pendingOffer);
            future = createAnswer(offerSDP);
        }
        return future;
    }

    public void sendAnswer(String answerSdp) {
        // Unlike sendOffer, which passes null, the answer IQ is built from the stored offer.
        if(pendingOffer == null) {
            CodeStyle.stub("Missed pending Offer!");
        } else {
            // build jingle IQ carrying the SDP payload
            final RtcJingle answerIQ = RtcJingleSdpExtractor.buildJingleWithSdp(answerSdp, pendingOffer);
            //session accept
            jingleSession.setSessionState(JingleSessionStateActive.getInstance());
            // The state is set to Active before the accept is sent.
            jingleSession.sendPacket(answerIQ);
            jingleSession.setupListeners();
            log.info("session accepted sent");
        }
    }

    public void receiveRemoteAnswer(RtcJingle remoteAnswerIQ) {
        // The acknowledgement goes out before the state changes to Active.
        sendACK(remoteAnswerIQ);
        jingleSession.setSessionState(JingleSessionStateActive.getInstance());
        log.info("session accepted received");
    }

    public void processRemoteDrop(RtcJingle remoteDropIQ) {
        sendACK(remoteDropIQ);
        // Recording Ended lets terminateCall pick remoteTerminate instead of sending its own
        // terminate.
        jingleSession.setSessionState(JingleSessionStateEnded.getInstance());
        log.info("session terminate received");
    }

    public Optional<String> getSid() {
        // Absent until a session exists.
        return jingleSession == null ? Optional.<String>absent() : Optional.of(jingleSession.getSid());
    }

    @Override
    protected void terminateCall(DropReason dropReason) {
        // close connection
        closePeerConnection();

        // With no session, only the peer connection is closed.
        if (jingleSession != null) {
            if (JingleSessionStateEnded.getInstance().equals(jingleSession.getSessionState())) {
                jingleSession.remoteTerminate();
                log.info("session closed due to remote termination");
            } else {
                // On a local hang-up, the drop reason is handed to the session's terminate.
                jingleSession.terminate(dropReason);
                log.info("session closed due to local termination");
            }
        }
    }

    public UUID getCallID() {
        return callID;
    }

    public RtcJingleManager getJingleManager() { return jingleManager; }

    protected RtcJingleSession getJingleSession() { return jingleSession; }
    protected RtcJingle getPendingOffer() { return pendingOffer; }

}
