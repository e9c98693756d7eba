/*
 * Runs a Jingle call through a CallFSM that is built with this object as its CallActor. The public
 * entry points (setOpponentJID, receiveRemoteOffer, answer, drop and WebRTC connection-state
 * updates) do not change state themselves. Each one packs its data into a CallContext and submits
 * a FireCall to backgroundExecutor, which hands the event to the machine. The overridden callbacks
 * below do the Jingle and WebRTC work, stamp CallDetails with timestamps and notify observers, and
 * asynchronous SDP results come back in as OfferPrepared or AnswerPrepared events. A DISCONNECTED
 * connection schedules a drop 30 seconds later, which is cancelled if the connection recovers or
 * the call closes.
 */
package com.ralvera.calls.call;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.calls.callFSM.CallActor;
import com.ralvera.calls.callFSM.CallContext;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.jingle.RtcJingle;
import com.ralvera.calls.jingle.RtcJingleManager;
import com.ralvera.calls.jingle.RtcJingleSdpExtractor;
import com.ralvera.calls.webrtc.WebRtcClient;
import com.ralvera.client.calls.DropReason;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smackx.jingle.JingleActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulCall extends JingleCall implements CallActor, Observable<StatefulCall>, Observer<WebRtcClient.ConnectionState> {

    /**
     * Scheduled by schedulePostponedDrop. When it runs it only calls drop, so the GONE drop goes
     * through the same queued CallDropped event as a user drop, and the state machine decides what
     * it means in the current state.
     */
    private class PostponedDropTask implements Runnable {
        @Override
        public void run() {
            drop(DropReason.GONE);
        }
    }

    /**
     * Carries one event and its context to the executor thread. Every call to fire in this class
     * goes through run here, so callFSM.fire runs on backgroundExecutor and never on the caller's
     * thread.
     */
    public class FireCall implements Runnable {
        private final CallFSM.CallEvent event;
        private final CallContext callContext;

        @Override
        public void run() {
            fire(event, callContext);
        }

        public FireCall(CallFSM.CallEvent event, CallContext callContext) {
            this.event = event;
            this.callContext = callContext;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(StatefulCall.class);

    /**
     * In milliseconds, so a dropped connection gets 30 seconds to recover before the call is
     * dropped with GONE.
     */
    public static final int POSTPONED_DROP_TIMEOUT = 30000;
    private final CallFSM callFSM;
    private final boolean autoAnswer;
    private final boolean initiator;
    private final CallDetails callDetails;
    /**
     * Stays absent until closeCall records the reason the call ended.
     */
    private Optional<DropReason> dropReasonOptional = Optional.absent();
    private String opponentJID;
    /**
     * Holds at most one pending postponed drop. schedulePostponedDrop cancels any earlier one
     * before storing a new one, and declinePostponedDrop resets this to absent.
     */
    private Optional<? extends ScheduledFuture<?>> postponedDropTask = Optional.absent();

    private final ListeningScheduledExecutorService backgroundExecutor;
    private final ObservableSupport<StatefulCall> observableSupport = ObservableSupport.of(this);

    public StatefulCall(WebRtcClient webRtcClient, RtcJingleManager jingleManager, ListeningScheduledExecutorService backgroundExecutor,
                        UUID callID, boolean initiator) {
        this(webRtcClient, jingleManager, backgroundExecutor, callID, initiator, false);
    }

    /**
     * StartOutgoingCall is submitted only after callFSM and callDetails are assigned, so the
     * executor thread sees a fully set up object when it fires the first event.
     */
    public StatefulCall(WebRtcClient webRtcClient, RtcJingleManager jingleManager, ListeningScheduledExecutorService backgroundExecutor,
                        UUID callID, boolean initiator, boolean autoAnswer) {
        super(webRtcClient, jingleManager, callID, initiator);
        this.backgroundExecutor = backgroundExecutor;
        webRtcClient.addObserver(this);
        this.callFSM = CallFSM.create(this);
        this.autoAnswer = autoAnswer;
        this.initiator = initiator;

        log.debug("ctor: autoAnswer: {}, initiator: {}", autoAnswer, initiator);
        this.callDetails = new CallDetails(callID, initiator, jingleManager.getSelfFullJid());
        if (initiator) {
            log.info("started outgoing call");
            executeEvent(CallFSM.CallEvent.StartOutgoingCall);
        }
    }

    /**
     * Events that carry no data still get a fresh, empty CallContext.
     */
    private void executeEvent(CallFSM.CallEvent callEvent) {
        executeEvent(callEvent, new CallContext());
    }

    private void executeEvent(CallFSM.CallEvent callEvent, CallContext callContext) {
        backgroundExecutor.execute(new FireCall(callEvent, callContext));
    }

    private void fire(CallFSM.CallEvent event, CallContext callContext) {
        log.info("fire event {}", event);
        callFSM.fire(event, callContext);
    }

    /**
     * The JID is stored locally and in callDetails right away. The state machine only sees it
     * through the context of the queued JidReceived event.
     */
    public void setOpponentJID(String jid) {
        log.info("got destination JID {}", jid);
        this.opponentJID = jid;
        callDetails.setBuddyJID(Optional.of(jid));
        CallContext callContext = new CallContext();
        callContext.setJID(jid);
        executeEvent(CallFSM.CallEvent.JidReceived, callContext);
    }

    /**
     * The opponent is taken from the offer's initiator, and the whole offer IQ travels to the
     * machine as the pending request.
     */
    public void receiveRemoteOffer(RtcJingle remoteOfferIQ) {
        log.info("received remote offer");
        this.opponentJID = remoteOfferIQ.getInitiator();
        callDetails.setBuddyJID(Optional.of(opponentJID));
        CallContext callContext = new CallContext();
        callContext.setPendingRequest(remoteOfferIQ);
        executeEvent(CallFSM.CallEvent.ReceivedRemoteOffer, callContext);
    }

    public void answer() {
        log.info("user accepted the call");
        executeEvent(CallFSM.CallEvent.IncomingCallAccepted);
    }

    /**
     * This only queues CallDropped with the reason in the context. Any teardown is left to how the
     * state machine handles that event.
     */
    public void drop(DropReason dropReason) {
        log.info("call was dropped with reason {}", dropReason);
        CallContext callContext = new CallContext();
        callContext.setDropReason(dropReason);
        executeEvent(CallFSM.CallEvent.CallDropped, callContext);
    }

    /**
     * The cast assumes every state id in the machine is a CallState value.
     */
    public CallFSM.CallState getCallingState() {
        return (CallFSM.CallState) callFSM.getCurrentRawState().getStateId();
    }

    /**
     * A pending postponed drop is cancelled first, so a DISCONNECTED update followed by CONNECTED
     * does not drop a healthy call 30 seconds later.
     */
    public void connectionEstablished() {
        declinePostponedDrop();
        callDetails.setICEConnectionComplete(Optional.of(new Date()));
        executeEvent(CallFSM.CallEvent.ConnectionEstablished);
    }

    /**
     * Cancelling before scheduling makes repeated DISCONNECTED updates restart the window instead
     * of stacking drops. For example, updates at 0 s and 10 s leave one drop due at 40 s.
     */
    private void schedulePostponedDrop() {
        declinePostponedDrop();
        postponedDropTask = Optional.of(backgroundExecutor.schedule(new PostponedDropTask(), POSTPONED_DROP_TIMEOUT, TimeUnit.MILLISECONDS));
    }

    /**
     * cancel(true) may interrupt the task if it is already running. Clearing the field afterwards
     * lets a later call schedule a fresh task.
     */
    private void declinePostponedDrop() {
        if (postponedDropTask.isPresent()) {
            postponedDropTask.get().cancel(true);
            postponedDropTask = Optional.absent();
        }
    }

    @Override
    protected void createPeerConnection() {
        super.createPeerConnection();
        callDetails.setPeerConnectionCreated(Optional.of(new Date()));
    }

    @Override
    public void startNewCall() {
        notifyObservers();
    }

    /**
     * Offer creation is asynchronous. On success the SDP text goes to the machine as OfferPrepared
     * and ICE gathering is timestamped. On failure the call is dropped with CONNECTIVITY_ERROR.
     */
    @Override
    public void createOutgoingSession(String jid) {
        super.createOutgoingSession(jid);

        Futures.addCallback(createOffer(), new FutureCallback<String>() {
            @Override
            public void onSuccess(String sdp) {
                log.info("sdp offer prepared");
                callDetails.setICEGatheringComplete(Optional.of(new Date()));
                CallContext callContext = new CallContext();
                callContext.setSdp(sdp);
                executeEvent(CallFSM.CallEvent.OfferPrepared, callContext);
            }

            @Override
            public void onFailure(Throwable throwable) {
                log.error("Failed to create offer sdp, {}", throwable);
                drop(DropReason.CONNECTIVITY_ERROR);
            }
        });
    }

    @Override
    public void sendOffer(String offerSdp) {
        super.sendOffer(offerSdp);
        callDetails.setSid(Optional.of(getJingleSession().getSid()));
    }

    @Override
    public void sendAnswer(String answerSdp) {
        super.sendAnswer(answerSdp);
        callDetails.setJingleStateActive(Optional.of(new Date()));
    }

    /**
     * The superclass handles the IQ first. The answer SDP extracted from it is then passed to the
     * machine as ReceivedRemoteAnswer, and is applied to WebRTC only when receiveRemoteDescription
     * is called.
     */
    @Override
    public void receiveRemoteAnswer(RtcJingle remoteAnswerIQ) {
        log.info("remote answer sdp received");
        super.receiveRemoteAnswer(remoteAnswerIQ);
        callDetails.setJingleStateActive(Optional.of(new Date()));
        CallContext callContext = new CallContext();
        callContext.setSdp(RtcJingleSdpExtractor.getSdpFromJingle(remoteAnswerIQ));
        executeEvent(CallFSM.CallEvent.ReceivedRemoteAnswer, callContext);
    }

    @Override
    public void receiveRemoteDescription(String remoteSDP) {
        receiveRemoteAnswerSDP(remoteSDP);
    }

    /**
     * Only a session-terminate IQ that yields a non-null reason is acted on. Any other IQ is
     * logged by extractDropReason and ignored, with no superclass call and no event.
     */
    @Override
    public void processRemoteDrop(RtcJingle remoteDropIQ) {
        log.info("remote peer dropped the call");
        DropReason dropReason = extractDropReason(remoteDropIQ);
        if (dropReason != null) {
            super.processRemoteDrop(remoteDropIQ);
            CallContext callContext = new CallContext();
            callContext.setDropReason(dropReason);
            executeEvent(CallFSM.CallEvent.CallDropped, callContext);
        }
    }

    /**
     * Returns null for any action other than SESSION_TERMINATE.
     */
    private DropReason extractDropReason(RtcJingle jingleIQ){
        DropReason reason = null;
        if (jingleIQ.getAction().equals(JingleActionEnum.SESSION_TERMINATE)) {
            reason = jingleIQ.getReason();
        } else {
            log.error("wrong IQ passed");
        }
        return reason;
    }

    /**
     * With autoAnswer set, IncomingCallAccepted is queued before observers are told about the
     * incoming call. Observers are notified in both cases.
     */
    @Override
    public void processIncomingCall(RtcJingle request) {
        log.info("new incoming call");
        super.processIncomingCall(request);
        callDetails.setSid(Optional.of(getJingleSession().getSid()));
        if (autoAnswer) {
            log.debug("autoanswer is set, jid: {}", getOpponentJID());
            executeEvent(CallFSM.CallEvent.IncomingCallAccepted);
        }
        notifyObservers();
    }

    /**
     * callAccepted produces the local answer SDP asynchronously. On success it comes back as
     * AnswerPrepared, and on failure the call is dropped with CONNECTIVITY_ERROR, as on the offer
     * side.
     */
    @Override
    public void createAnswer() {
        Futures.addCallback(callAccepted(), new FutureCallback<String>() {

            @Override
            public void onSuccess(String sdp) {
                log.info("sdp answer prepared");
                callDetails.setICEGatheringComplete(Optional.of(new Date()));
                CallContext callContext = new CallContext();
                callContext.setSdp(sdp);
                executeEvent(CallFSM.CallEvent.AnswerPrepared, callContext);
            }

            @Override
            public void onFailure(Throwable throwable) {
                log.info("sdp answer failed");
                drop(DropReason.CONNECTIVITY_ERROR);
            }
        });
    }

    @Override
    public void finishCallEstablishment() {
        log.info("call established");
        notifyObservers();
    }

    /**
     * The postponed drop is cancelled so a GONE drop cannot fire after the call is closed. The
     * reason is stored in callDetails and dropReasonOptional before terminateCall and
     * notifyObservers, so observers can read it.
     */
    @Override
    public void closeCall(DropReason dropReason) {
        log.info("close session for call");
        declinePostponedDrop();
        callDetails.setDropReason(Optional.of(dropReason));
        callDetails.setICEConnectionDisconnected(Optional.of(new Date()));
        dropReasonOptional = Optional.of(dropReason);
        terminateCall(dropReason);
        notifyObservers();
    }

    /**
     * The collected details are logged before the superclass closes the connection.
     */
    @Override
    protected void closePeerConnection() {
        log.info("Call details: {}", callDetails.getContactDetails().toString());
        log.info("Connection details: {}", callDetails.getConnectionDetails().toString());
        super.closePeerConnection();
    }

    /**
     * CONNECTED and COMPLETED both count as established. FAILED drops at once. DISCONNECTED only
     * starts the 30 second window. All other states are ignored.
     */
    @Override
    public void handleUpdate(WebRtcClient.ConnectionState updatedObject) {
        log.info("got connection state update: {}", updatedObject.getState().name());
        switch (updatedObject.getState()) {
            case CONNECTED:
            case COMPLETED: {
                connectionEstablished();
                break;
            }
            case FAILED: {
                // Cancelling first ensures that only the CONNECTIVITY_ERROR drop is queued, with
                // no later GONE drop.
                declinePostponedDrop();
                drop(DropReason.CONNECTIVITY_ERROR);
                break;
            }
            case DISCONNECTED: {
                schedulePostponedDrop();
                break;
            }
            default:
                break;
        }
    }

    // Observers machinery ========================

    @Override
    public void addObserver(Observer<? super StatefulCall> observer) {
        // Observer handling is delegated to observableSupport, which was created with this call as
        // the value passed to observers.
        observableSupport.addObserver(observer);
    }

    public CallDetails getCallDetails() {
        return callDetails;
    }

    protected CallFSM getCallFSM() {
        return callFSM;
    }

    public Optional<DropReason> getDropReasonOptional() {
        return dropReasonOptional;
    }

    public String getOpponentJID() {
        return opponentJID;
    }

    public boolean isInitiator() {
        return initiator;
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super StatefulCall> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
