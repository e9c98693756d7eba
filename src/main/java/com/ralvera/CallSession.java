/*
 * Drives one call by turning signaling messages, ICE state changes and SDP futures into CallFSM
 * events, and by carrying out the actions the state machine asks for through CallStateListener.
 * Every event is wrapped in a CallEventTask and run on the given executor, so callers on any
 * thread only post work and the machine advances there. Data handed between steps is kept in
 * fields: the stored remote offer, the prepared offer and answer SDP, the userAccepted future and
 * closeFuture. Meanwhile callStats collects timestamps, ids and the drop reason that observers
 * read after notifyObservers. The initiator posts CreatePeerConnection from the constructor and
 * the answerer posts it when a remote offer arrives; the offer is only processed once both the
 * offer and the connection exist.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.session.Signaling;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;

/**
 * Registered with the peer-connection host as its ICE connection observer, so handleUpdate
 * receives ICE states. It is also observable itself, and its observers get the whole session on
 * each notifyObservers.
 */
public class CallSession extends PeerConnectionController implements Observable<CallSession>, Observer {

    static final Logger logger = LoggerFactory.getLogger(CallSession.class);

    /**
     * Reads the session id from the stats. The code here sets it when an outgoing session
     * generates one, when an incoming offer starts a session, or when a close starts a session
     * that had no id yet.
     */
    public static final Function<CallSession, Optional<String>> sessionIdFunction =
            new Function<CallSession, Optional<String>>() {
                @Override
                public Optional<String> apply(@Nonnull CallSession session) {
                    return session.callStats.sessionId;
                }
            };
    /**
     * Reads the drop reason, which closeSession sets just before notifying observers.
     */
    public static final Function<CallSession, Optional<SessionReason>> dropReasonFunction =
            new Function<CallSession, Optional<SessionReason>>() {
                @Override
                public Optional<SessionReason> apply(@Nonnull CallSession session) {
                    return session.callStats.dropReason;
                }
            };

    private final ObservableValue<CallSession> observable;

    /**
     * Shared record of timestamps, ids, retry count and drop reason. It is written from executor
     * tasks and from future callbacks, and stays registered as a stats observer until closeSession
     * removes it.
     */
    public final SessionDetails callStats;
    /**
     * Absent until onCloseRequested stores the future of closeSession. onSessionStart checks it so
     * that a peer connection finishing after the close is ignored.
     */
    public Optional<ListenableFuture<Void>> closeFuture;

    final CallOpponent remoteParty;

    public final Signaling signaling;

    private final ListeningExecutorService executor;
    private final IceCandidateListener candidateListener;
    private final OfferCallback offerCallback;
    private final AnswerCallback answerCallback;
    private final UserAcceptCallback userAcceptCallback;

    /**
     * Completed with true either by the constructor for a call accepted up front or by acceptCall;
     * awaitUserAccept reads it directly or waits on it.
     */
    private final SettableFuture<Boolean> userAccepted;
    public final CallFSM callFsm;
    // set when the peer connection was ready before the remote offer arrived
    private boolean remoteOfferDeferred;
    /**
     * Last offer passed to onRemoteOffer. It is written and processed under the session's lock,
     * and onCloseRequested also reads it to start the incoming session before sending terminate.
     */
    private Optional<SignalingMessage> remoteOffer;
    /**
     * Filled by OfferCallback and AnswerCallback before the matching Prepared event is posted, so
     * that sendOffer and sendAnswer find them present.
     */
    private Optional<String> offerSdp;
    private Optional<String> answerSdp;

    public CallSession(Context context, PeerConnectionApi host, ListeningExecutorService executor,
                       CallOpponent remoteParty, boolean accepted,
                       CallParameters callParameters, Signaling signaling) {
        super(host, callParameters);
        this.observable = ObservableValue.of(this);
        this.offerSdp = Optional.absent();
        this.answerSdp = Optional.absent();
        this.remoteOffer = Optional.absent();
        this.closeFuture = Optional.absent();
        this.candidateListener = new IceCandidateListener();
        this.userAccepted = SettableFuture.create();
        this.userAcceptCallback = new UserAcceptCallback();
        this.offerCallback = new OfferCallback();
        this.answerCallback = new AnswerCallback();
        this.callFsm = CallFSM.create(new CallStateListener());
        this.executor = executor;
        this.remoteParty = remoteParty;
        this.signaling = signaling;
        this.callStats = new SessionDetails(context);

        // Stats and ICE listeners are attached before any event is posted to the executor.
        addStatsObserver(this.callStats);
        host.addIceConnectionObserver(this);
        host.addCandidateListener(candidateListener);

        // Only the initiator posts CreatePeerConnection here; an answerer posts it from
        // onRemoteOffer.
        if (callParameters.initiator) {
            fireEvent(CallFSM.CallEvent.CreatePeerConnection);
        }
        // A call accepted up front applies the local description and completes userAccepted, so
        // awaitUserAccept later posts IncomingCallAccepted without waiting.
        if (accepted) {
            applyLocalDescription();
            userAccepted.set(true);
        }
        logger.debug("ctor: initiator: {}", callParameters.initiator);
    }

    /**
     * Posts an event with an empty context. Events that carry data (drop reason, SDP, offer) use
     * postEvent directly.
     */
    private void fireEvent(CallFSM.CallEvent event) {
        postEvent(event, new CallContext());
    }

    private void postEvent(CallFSM.CallEvent event, CallContext context) {
        executor.execute(new CallEventTask(event, context));
    }

    /**
     * Called by the answerer once its peer connection exists. With a stored offer, it takes the
     * ICE-restart flag from the offer's video flag and posts RemoteOfferReceived carrying the
     * offer. Without an offer, it sets remoteOfferDeferred so that onRemoteOffer calls this again
     * when the offer arrives. The flag is touched only in these two synchronized methods.
     */
    final synchronized void processPendingRemoteOffer() {
        if (remoteOffer.isPresent()) {
            logger.info("processed remote offer");
            SignalingMessage offer = remoteOffer.get();
            callParameters.iceRestart = offer.isVideoProvided();

            CallContext context = new CallContext();
            context.pendingRequest = offer;
            postEvent(CallFSM.CallEvent.RemoteOfferReceived, context);
        } else {
            logger.warn("remote offer was not provided");
            remoteOfferDeferred = true;
        }
    }

    /**
     * The local description is applied on every call, even after userAccepted has completed. Only
     * the first completion counts; a repeat is just logged.
     */
    public final void acceptCall() {
        logger.info("user accepted the call");
        applyLocalDescription();

        if (userAccepted.isDone()) {
            logger.warn("user has already reacted");
        } else {
            userAccepted.set(true);
        }
    }

    /**
     * Replays values buffered before the session existed. Each Optional holds at most one item, so
     * each loop runs zero or one time. Drops are applied first. An offer is used only on the
     * answering side and an answer only on the initiating side; otherwise they are ignored.
     * Acceptance comes last, after the renderers and the audio and video flags.
     */
    public final void applyParams(CallSessionContainer.CallSessionParams params) {
        for (CallStatus reason : params.localDropReason.asSet()) {
            dropCall(reason);
        }
        for (SignalingMessage msg : params.remoteDrop.asSet()) {
            onRemoteDrop(msg);
        }
        for (SignalingMessage offer : params.remoteOffer.asSet()) {
            if (!callParameters.initiator) {
                onRemoteOffer(offer);
            }
        }
        for (SignalingMessage answer : params.remoteAnswer.asSet()) {
            if (callParameters.initiator) {
                onRemoteAnswer(answer);
            }
        }
        for (SignalingMessage msg : params.remoteContentModify.asSet()) {
            onRemoteVideoProvided(msg);
        }
        for (VideoRenderer renderer : params.localVideoRenderer.asSet()) {
            addLocalRenderer(renderer);
        }
        for (VideoRenderer renderer : params.remoteVideoRenderer.asSet()) {
            addRemoteRenderer(renderer);
        }
        for (Boolean voiceOption : params.voiceEnabledOption.asSet()) {
            setAudioEnabled(voiceOption.booleanValue());
        }
        for (Boolean videoOption : params.videoEnabledOption.asSet()) {
            setVideoEnabled(videoOption.booleanValue());
        }
        if (params.callAccepted) {
            acceptCall();
        }
    }

    /**
     * Posting is skipped only when the machine is already in Dropping. Otherwise the reason
     * travels in the context of CallDropped.
     */
    public final void dropCall(CallStatus reason) {
        logger.info("going to drop the call with reason {}", reason);
        if (callFsm.getCurrentState() == CallFSM.CallState.Dropping) {
            logger.info("already dropping");
            return;
        }
        logger.info("session was dropped with reason {}", reason);
        CallContext context = new CallContext();
        context.dropReason = reason;
        postEvent(CallFSM.CallEvent.CallDropped, context);
    }

    /**
     * Posts CreatePeerConnection and stores the offer. If the connection was ready first,
     * processPendingRemoteOffer has set the flag and the offer is processed now. Otherwise
     * onSessionStart processes it once the connection exists.
     */
    public final synchronized void onRemoteOffer(SignalingMessage offer) {
        fireEvent(CallFSM.CallEvent.CreatePeerConnection);
        logger.info("received remote offer");
        remoteOffer = Optional.of(offer);
        if (remoteOfferDeferred) {
            processPendingRemoteOffer();
        }
    }

    @Override
    public final void handleUpdate(Object state) {
        // The host passes IceConnectionState values; any other type throws ClassCastException on
        // this cast. FAILED drops with connectivityError, CHECKING and DISCONNECTED stamp the
        // stats, CONNECTED and COMPLETED both post ConnectionEstablished, and the remaining states
        // are ignored.
        PeerConnection.IceConnectionState iceState = (PeerConnection.IceConnectionState) state;
        switch (iceState) {
            case FAILED:
                dropCall(CallStatus.connectivityError);
                break;
            case CHECKING:
                callStats.startIce(Optional.of(Timestamp.now()));
                break;
            case COMPLETED:
            case CONNECTED:
                fireEvent(CallFSM.CallEvent.ConnectionEstablished);
                break;
            case DISCONNECTED:
                callStats.iceDisconnected(Optional.of(Timestamp.now()));
                fireEvent(CallFSM.CallEvent.Disconnected);
                break;
            default:
                break;
        }
    }

    @Override
    public final void setVideoEnabled(boolean enabled) {
        super.setVideoEnabled(enabled);
        // Signaling is told the resulting isVideoActive() state rather than the raw argument.
        signaling.setLocalVideo(isVideoActive());
    }

    @Override
    public boolean addObserver(Observer<? super CallSession> observer) {
        return observable.addObserver(observer);
    }

    /**
     * Detaches the session from stats and from the connection's ICE state and candidate feeds,
     * then records the drop reason. Observers are notified so they can read that reason before the
     * close future is returned. The CallStatus is converted to a SessionReason through its string
     * form.
     */
    public final ListenableFuture<Void> closeSession(CallStatus reason) {
        logger.info("close session for call. reason: {}", reason);

        removeStatsObserver(callStats);
        connection.removeIceConnectionObserver(this);
        connection.removeCandidateListener(candidateListener);
        SessionReason dropReason = SessionReason.fromString(reason.toString());
        callStats.dropReason = Optional.of(dropReason);
        notifyObservers();
        return close();
    }

    /**
     * Throws before any side effect when the answer carries no SDP. Otherwise signaling sees the
     * answer first. RemoteAnswerReceived is then posted with the SDP, after the ICE-restart flag
     * is taken from the message's video flag.
     */
    public final void onRemoteAnswer(@Nonnull SignalingMessage msg) {
        Optional<String> sdpOption = msg.getSessionDescription();
        if (!sdpOption.isPresent()) {
            throw new IllegalArgumentException("no sdp provided");
        }
        logger.info("remote accept sdp received");
        signaling.onRemoteAnswer(msg);
        callStats.remoteAnswerAt = Optional.of(Timestamp.now());

        CallContext context = new CallContext();
        context.sdp = sdpOption.get();
        callParameters.iceRestart = msg.isVideoProvided();
        postEvent(CallFSM.CallEvent.RemoteAnswerReceived, context);
    }

    public final void onRemoteIceCandidates(SignalingMessage message) {
        // getIceCandidate is an Optional, so each message adds at most one candidate.
        for (SignalingMessagePayload.Candidate candidateOption : message.getIceCandidate().asSet()) {
            addIceCandidate(new IceCandidate(candidateOption.getId(), candidateOption.getLabel(),
                                             candidateOption.getDescription()));
        }
    }

    public final void onRemoteVideoProvided(SignalingMessage message) {
        setRemoteAudioEnabled(message.isVideoProvided());
    }

    /**
     * Signaling is closed and the call dropped with the message's drop reason; a message without
     * one ends the call as a plain hang-up (success).
     */
    public final void onRemoteDrop(SignalingMessage message) {
        logger.info("remote peer dropped the call");
        String reason = message.getDropReason().or(CallStatus.success.toString());
        signaling.close();
        logger.info("drop call by remote with reason {}", reason);
        dropCall(CallStatus.fromString(reason));
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CallSession> observer) {
        return observable.removeObserver(observer);
    }

    /**
     * Receives the answer SDP produced in onIncomingOffer. The SDP is stored before AnswerPrepared
     * is posted, so the sendAnswer step finds it. A cancellation is only logged; any other failure
     * drops the call with connectivityError.
     */
    final class AnswerCallback implements FutureCallback {

        @Override
        public final void onSuccess(Object answer) {
            String sdp = (String) answer;
            answerSdp = Optional.of(sdp);
            logger.info("sdp accept prepared");
            callStats.sdpPreparedAt = Optional.of(Timestamp.now());
            fireEvent(CallFSM.CallEvent.AnswerPrepared);
        }

        @Override
        public final void onFailure(@Nonnull Throwable throwable) {
            if (throwable instanceof CancellationException) {
                logger.info("sdp accept creation was cancelled");
            } else {
                logger.error("sdp accept creation failed, ", GeneralUtils.describeThrowable(throwable));
                dropCall(CallStatus.connectivityError);
            }
        }
    }

    /**
     * Every event reaches the state machine through this task on the executor, together with its
     * CallContext.
     */
    public final class CallEventTask implements Runnable {

        private final CallFSM.CallEvent event;
        private final CallContext params;

        public CallEventTask(CallFSM.CallEvent event, CallContext params) {
            this.event = event;
            this.params = params;
        }

        @Override
        public final void run() {
            logger.info("fire event {} from state {}", event, callFsm.getCurrentState());
            callFsm.fire(event, params);
        }
    }

    /**
     * Follows the same pattern for the local offer from createOffer: it stores offerSdp and stamps
     * sdpPreparedAt before OfferPrepared is posted.
     */
    final class OfferCallback implements FutureCallback {

        @Override
        public final void onSuccess(Object offer) {
            String sdp = (String) offer;
            offerSdp = Optional.of(sdp);
            logger.info("sdp offer prepared");
            callStats.sdpPreparedAt = Optional.of(Timestamp.now());
            fireEvent(CallFSM.CallEvent.OfferPrepared);
        }

        @Override
        public final void onFailure(@Nonnull Throwable throwable) {
            if (throwable instanceof CancellationException) {
                logger.info("sdp offer creation was cancelled");
            } else {
                logger.error("sdp offer creation failed, ", GeneralUtils.describeThrowable(throwable));
                dropCall(CallStatus.connectivityError);
            }
        }
    }

    /**
     * Actions requested by the state machine this listener was passed to in the constructor.
     */
    final class CallStateListener implements CallCallbacks {

        @Override
        public final void onSessionStart() {
            // connect() yields the peer connection asynchronously, and a result that arrives after
            // the close is ignored. The initiator then records a fresh session id and starts the
            // outgoing session before posting StartOutgoingCall. The answerer processes the remote
            // offer or defers it. Observers are notified in both branches, including after a drop
            // for a missing remote party.
            Futures.addCallback(connect(), new FutureCallback() {
                @Override
                public final void onSuccess(Object connection) {
                    if (closeFuture.isPresent()) {
                        logger.warn("session has been closed");
                        return;
                    }
                    logger.info("peer connection created. initiator: {}", callParameters.initiator);
                    callStats.peerConnectionCreatedAt = Optional.of(Timestamp.now());
                    if (callParameters.initiator) {
                        logger.info("started outgoing call");
                        if (remoteParty == null) {
                            dropCall(CallStatus.connectivityError);
                        } else {
                            String id = SignalingMessageValidator.generateRandomId();
                            callStats.sessionId = Optional.of(id);
                            signaling.startOutgoingSession(remoteParty, id);
                            fireEvent(CallFSM.CallEvent.StartOutgoingCall);
                        }
                    } else {
                        processPendingRemoteOffer();
                    }
                    notifyObservers();
                }

                @Override
                public final void onFailure(@Nonnull Throwable throwable) {
                    logger.error("failed to create peer Connection {}", GeneralUtils.describeThrowable(throwable));
                    dropCall(CallStatus.connectivityError);
                }
            });
        }

        /**
         * Before closing, makes sure the remote side has a call id: the initiator starts an
         * outgoing session with a fresh id, and the answerer starts an incoming session from the
         * stored offer. Any failure is only logged, because the finally block always closes the
         * session.
         */
        @Override
        public final void onCloseRequested(CallStatus reason) {
            try {
                // For reconnectSession nothing is sent to the remote side, but the finally block
                // still closes the local session.
                if (reason == CallStatus.reconnectSession) {
                    logger.info("reconnecting call. do nothing");
                } else {
                    Optional<String> session = signaling.getCallId();
                    if (!session.isPresent()) {
                        if (callParameters.initiator) {
                            String id = SignalingMessageValidator.generateRandomId();
                            callStats.sessionId = Optional.fromNullable(id);
                            signaling.startOutgoingSession(remoteParty, id);
                        } else {
                            if (!remoteOffer.isPresent()) {
                                // This goes to the catch below, so terminate is not sent but the
                                // session is still closed.
                                throw new IllegalStateException("missed incoming offer");
                            }
                            signaling.startIncomingSession(remoteOffer.get());
                        }
                    }
                    // Terminate is sent only after a call id exists, whether it was already there
                    // or was just created above.
                    signaling.sendTerminate(reason);
                }
            } catch (Exception ex) {
                logger.error("failed to close jingle session due to ", ex);
            } finally {
                closeFuture = Optional.of(closeSession(reason));
            }
        }

        /**
         * Starts the incoming session from the offer first so that getCallId has the id when it is
         * copied into the stats.
         */
        @Override
        public final void onIncomingOffer(SignalingMessage offer) {
            Optional<String> sdp = offer.getSessionDescription();
            if (!sdp.isPresent()) {
                throw new IllegalArgumentException("no sdp provided");
            }
            logger.info("new incoming offer");
            signaling.startIncomingSession(offer);
            callStats.sessionId = signaling.getCallId();
            // The answer is made from the remote SDP; its result goes to answerCallback, not
            // offerCallback.
            Futures.addCallback(CallSession.this.createAnswer(sdp.get()), answerCallback);
        }

        @Override
        public final void onRemoteSdp(String sdp) {
            setRemoteAnswer(sdp);
        }

        @Override
        public final void createOffer() {
            // The local offer arrives in offerCallback, which posts OfferPrepared.
            Futures.addCallback(getLocalDescription(), offerCallback);
        }

        @Override
        public final void sendOffer() {
            // Local candidates are flushed only after the offer has been sent. A missing SDP or a
            // send failure drops the call with connectivityError.
            if (offerSdp.isPresent()) {
                try {
                    signaling.sendOffer(offerSdp.get(), isVideoActive());
                    connection.flushLocalCandidates();
                } catch (Exception ex) {
                    logger.error("failed to send offer ", GeneralUtils.describeThrowable(ex));
                    dropCall(CallStatus.connectivityError);
                }
            } else {
                logger.error("Offer sdp was not provided!", GeneralUtils.describeThrowable(null));
                dropCall(CallStatus.connectivityError);
            }
        }

        @Override
        public final void awaitUserAccept() {
            // If the user has already decided, the value is read without blocking, and a false
            // value posts nothing. Otherwise userAcceptCallback posts IncomingCallAccepted when
            // the future completes.
            if (userAccepted.isDone()) {
                try {
                    boolean accepted = userAccepted.get().booleanValue();
                    if (accepted) {
                        logger.info("user accepted the call");
                        fireEvent(CallFSM.CallEvent.IncomingCallAccepted);
                    }
                } catch (Exception ex) {
                    logger.error("failed to get user accept, ", GeneralUtils.describeThrowable(ex));
                    dropCall(CallStatus.connectivityError);
                }
            } else {
                Futures.addCallback(userAccepted, userAcceptCallback);
            }
        }

        @Override
        public final void sendAnswer() {
            // Mirrors sendOffer for the answer, and also stamps remoteAnswerAt when the local
            // answer goes out.
            if (answerSdp.isPresent()) {
                try {
                    signaling.sendAnswer(answerSdp.get(), isVideoActive());
                    callStats.remoteAnswerAt = Optional.of(Timestamp.now());
                    connection.flushLocalCandidates();
                } catch (Exception ex) {
                    logger.error("failed to send answer ", GeneralUtils.describeThrowable(ex));
                    dropCall(CallStatus.connectivityError);
                }
            } else {
                logger.error("Answer sdp was not provided!", GeneralUtils.describeThrowable(null));
                dropCall(CallStatus.connectivityError);
            }
        }

        @Override
        public final void onCallEstablished() {
            logger.info("call established");
            // ICE completion is stamped before observers are told, so they see the final
            // timestamp.
            callStats.completeIce(Optional.of(Timestamp.now()));
            notifyObservers();
        }

        @Override
        public final void onRetryCounted() {
            // Each retry the state machine reports adds one and is published to observers.
            callStats.retryCount += 1;
            notifyObservers();
        }
    }

    final class IceCandidateListener implements PeerConnectionApi.CandidateListener {

        @Override
        public final void onCandidate(IceCandidate candidate) {
            logger.info("got new candidate notification");
            signaling.sendIceCandidate(candidate);
        }

    }

    final class UserAcceptCallback implements FutureCallback {

        @Override
        public final void onSuccess(Object accepted) {
            logger.info("user accepted the call");
            fireEvent(CallFSM.CallEvent.IncomingCallAccepted);
        }

        @Override
        public final void onFailure(@Nonnull Throwable throwable) {
            logger.error("failed to get user accept, ", GeneralUtils.describeThrowable(throwable));
            dropCall(CallStatus.connectivityError);
        }
    }
}
