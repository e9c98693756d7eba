/*
 * Runs one user-visible call across a chain of CallSession objects. Sessions are built on the
 * executor by SessionCallable and stored in sessionHolder. Its left side holds the live session,
 * and its right side holds buffered parameters that collect commands and remote messages until a
 * session exists. Each public command either goes to the live session or is written into those
 * buffered parameters. Session state changes come back through handleUpdate into
 * handleCallStateChange. That method maps the session's FSM state to Call.State, drains buffered
 * ICE candidates, starts and cancels the timers on mediaConnector, and drives audio routing.
 * startWith closes the current session and starts a replacement only after the close has
 * completed, adding each finished session's details to sessionHistory.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ralvera.calls.call.WebRtcCallQualityObserver;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.session.Signaling;
import com.ralvera.client.calls.Call;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;

public class CallController2 extends AbstractCall implements WebRtcCall, Observer {

    private static final Logger log = LoggerFactory.getLogger(CallController2.class);

    /**
     * Builds a session for the current callingParameters on the executor and registers this
     * controller and the quality listener on it. It then applies the session's first FSM state at
     * once, so renderers, buffered candidates and timers are set up before any later update
     * arrives.
     */
    final class SessionCallable implements Callable {

        private final boolean incoming;

        public SessionCallable(boolean incoming) {
            this.incoming = incoming;
        }

        @Override
        public final Object call() {
            CallSession createdSession = new CallSession(CallController2.this.context,
                    CallController2.this.sessionProvider.get(), CallController2.this.executor,
                    CallController2.this.opponent, this.incoming, CallController2.this.callingParameters,
                    createSignaling());
            createdSession.addObserver(CallController2.this);
            createdSession.addStatsObserver(CallController2.this.qualityListener);
            handleCallStateChange(createdSession);
            CallController2.log.info("session created");

            return createdSession;
        }

        /**
         * The transport is read from callingParameters when the session is built, so a replacement
         * session can use a different transport. Jingle uses the Jingle manager and call registry.
         * JSON uses the account's organization, the JSON registry and the API connection. Any
         * other value throws.
         */
        private Signaling createSignaling() {
            SignalingFactory factory = CallController2.this.signalingFactory;
            switch (CallController2.this.callingParameters.signalingTransport) {
                case Jingle:
                    return new JingleSignaling(factory.jingleClient.jingleManager, factory.jingleFactory,
                            factory.jingleCallRegistry, CallController2.this.callId, factory.executor);
                case JSON:
                    return new JingleSignalingSession(CallController2.this.callId, factory.accountSource.getOrganization(),
                            factory.jingleFactory, factory.jsonCallRegistry, factory.executor,
                            factory.connection);
                default:
                    throw Exceptions.unsupported("invalid signaling transport selected");
            }
        }
    }

    /**
     * Posted with establishmentTimeout whenever the FSM enters a connecting state, and removed on
     * Connected or Dropping. If it runs, the call is dropped with the timeout reason.
     */
    public final class CallEstablishTimeout implements Runnable {

        @Override
        public final void run() {
            CallController2.log.info("call establishment timeout");
            CallController2.this.onEvent(CallStatus.timeout);
        }
    }

    /**
     * Run periodically from Connected until Dropping, so observers can refresh the call, for
     * example the duration shown from getDuration.
     */
    public final class ObserverNotifier implements Runnable {

        @Override
        public final void run() {
            CallController2.this.observers.notifyObservers();
        }
    }

    /**
     * Scheduled through keepAlive while the session is Reconnecting. Only the initiator whose
     * signaling transport is still connected rebuilds the session. In every other case, including
     * the responder side, the call ends with the success reason.
     */
    public final class CallReconnectTimeout implements Runnable {

        @Override
        public final void run() {
            CallController2.log.info("call reconnect timeout, video: {}, voice: {}", CallController2.this.isVideoActive(),
                    CallController2.this.isAudioEnabled());
            if (CallController2.this.callingParameters.initiator) {
                SignalingFactory factory = CallController2.this.signalingFactory;
                boolean transportConnected;
                switch (CallController2.this.callingParameters.signalingTransport) {
                    case Jingle:
                        transportConnected = factory.jingleClient.connected;
                        break;
                    case JSON:
                        transportConnected = factory.connection.isConnected();
                        break;
                    default:
                        transportConnected = false;
                        break;
                }
                if (transportConnected) {
                    // The live audio, video, speaker and camera values are copied before startWith
                    // runs. startWith first turns video and the speaker off, so reading them
                    // afterwards would lose the user's settings. params is the same object as
                    // callingParameters, so this updates it in place.
                    CallParameters params = CallController2.this.callingParameters;
                    params.localVoiceOn = CallController2.this.isAudioEnabled();
                    params.localVideoOn = CallController2.this.isVideoActive();
                    params.speakerOn = CallController2.this.isSpeakerOn();
                    params.useFrontCamera = CallController2.this.isFrontCamera();
                    CallController2.this.startWith(params, Optional.<SignalingMessage>absent());
                    return;
                }
            }
            CallController2.this.onEvent(CallStatus.success);
        }
    }

    /**
     * Notifies observers only when the quality level changes. For example, GOOD followed by GOOD
     * triggers nothing, while GOOD followed by a different level triggers one notification.
     */
    private final class QualityListener extends WebRtcCallQualityObserver {

        private QualityListener() {
        }

        @Override
        public final void handleUpdate(List<StatsReport> reports) {
            super.handleUpdate(reports);
            Call.Quality quality = getCurrentQuality();
            if (!CallController2.this.quality.equals(quality)) {
                CallController2.this.quality = quality;
                CallController2.this.observers.notifyObservers();
            }
        }
    }

    protected final ObserverNotifier observerNotifier;
    protected final CallEstablishTimeout establishTimeout;
    protected final CallReconnectTimeout reconnectTimeout;
    protected final AudioRouter audioRouter;
    private final Optional<CallController3.CallEventListener> eventListener;
    protected TimeoutScheduler mediaConnector;
    private final Supplier<PeerConnectionApi> sessionProvider;
    private final ListeningScheduledExecutorService executor;
    private final Context context;
    /**
     * Either the live session (left) or the buffered parameters (right). Most methods below assume
     * exactly one side is present.
     */
    private final CallSessionContainer sessionHolder = new CallSessionContainer();
    private final SessionDetailsStore sessionHistory = new SessionDetailsStore();
    private final QualityListener qualityListener = new QualityListener();
    private final boolean videoEnabled;
    private final boolean supported;
    private CallParameters callingParameters;
    private final SignalingFactory signalingFactory;
    private String callId;
    /**
     * When true, incoming TransportInfo messages are stored instead of delivered. It is set on
     * Reconnecting and by startFromMessage, and cleared when the new session enters a connecting
     * state.
     */
    private boolean candidatesBuffered;
    private Set<SignalingMessage> pendingRemoteCandidates;
    private Call.State state;
    private Call.Quality quality;
    private Optional<VideoRenderer> localRenderer;
    private Optional<VideoRenderer> remoteRenderer;
    /**
     * Sum of elapsed time from sessions that reached Dropping. The current session's time is added
     * on read in getDuration.
     */
    private long previousDuration;

    /**
     * A new call starts as Connecting with GOOD quality, and no session exists until startWith or
     * createSession is called. Microphone availability is probed once here and reported unchanged
     * for the rest of the call.
     */
    public CallController2(Context context, CallOpponent peer, String callID, ListeningScheduledExecutorService executor,
            Supplier<PeerConnectionApi> sessionProvider, CallParameters initialParams, SignalingFactory factory,
            Optional<CallController3.CallEventListener> callEventListener) {
        super(peer);

        this.quality = Call.Quality.GOOD;
        this.state = Call.State.Connecting;
        this.observerNotifier = new ObserverNotifier();
        this.establishTimeout = new CallEstablishTimeout();
        this.reconnectTimeout = new CallReconnectTimeout();
        this.pendingRemoteCandidates = ImmutableSet.of();
        this.localRenderer = Optional.absent();
        this.remoteRenderer = Optional.absent();

        this.context = context;
        this.callId = callID;
        this.executor = executor;
        this.callingParameters = initialParams;
        this.eventListener = callEventListener;
        this.signalingFactory = factory;
        this.audioRouter = new AudioRouter(context);
        this.sessionProvider = sessionProvider;
        this.mediaConnector = new TimeoutScheduler(executor);
        // The flag captured at construction is what isVideoCall reports for the whole call.
        this.videoEnabled = initialParams.localVideoOn;
        this.supported = AudioRecordProbe.isMicrophoneAvailable();
    }

    /**
     * Translates the session's raw FSM state into the controller's Call.State and performs each
     * state's side effects. It is called once when a session is created and again on every session
     * update. FSM states not listed below keep the previous Call.State.
     */
    private void handleCallStateChange(CallSession session) {
        Call.State newState;
        CallFSM.CallState state = session.callFsm.getCurrentRawState().getStateId();
        CallController2.log.info("handleCallFsmUpdate with state {}", state.toString());
        switch (state) {
            case CreatingPeerConnection:
                // fall through
            case ConnectingIncoming:
                // fall through
            case WaitForUserAccept:
                // fall through
            case PreparingAnswer:
                // fall through
            case ConnectingOutgoing:
                // fall through
            case PreparingOffer:
                // fall through
            case WaitForRemoteAnswer:
                // Renderers are stored on the controller rather than the session, so they are
                // attached again to each replacement session.
                if (this.localRenderer.isPresent()) {
                    session.addLocalRenderer(this.localRenderer.get());
                }
                if (this.remoteRenderer.isPresent()) {
                    session.addRemoteRenderer(this.remoteRenderer.get());
                }
                // Delivers the stored candidates to the new session and empties the set. It also
                // stops buffering, so later candidates go straight to the session.
                this.candidatesBuffered = false;
                log.info("drain remote ice candidates size: {}", pendingRemoteCandidates.size());
                for (SignalingMessage message : pendingRemoteCandidates) {
                    session.onRemoteIceCandidates(message);
                }
                pendingRemoteCandidates = ImmutableSet.of();
                // Entering any connecting state cancels a pending reconnect timer and posts the
                // establishment timer.
                this.mediaConnector.removeKeepAlive(this.callingParameters.initiator, this.reconnectTimeout);
                this.mediaConnector.postDelayed(this.establishTimeout, this.callingParameters.establishmentTimeout);

                // A session rebuilt after a reconnect keeps reporting Reconnecting instead of
                // falling back to Connecting.
                if (this.state == Call.State.Reconnecting) {
                    newState = Call.State.Reconnecting;
                } else {
                    newState = Call.State.Connecting;
                }
                break;
            // Media is up: both timers are stopped and periodic observer refresh begins. The
            // stored speaker choice is applied, the audio mode and Bluetooth SCO are set, and
            // listeners are told the call connected.
            case Connected: {
                mediaConnector.removeKeepAlive(callingParameters.initiator, reconnectTimeout);
                mediaConnector.removeDelayed(establishTimeout);
                mediaConnector.startPeriodic(observerNotifier);
                setSpeakerRequested(this.callingParameters.speakerOn);
                AudioRouter router = this.audioRouter;
                // Communication mode above API level 20, in-call mode otherwise.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                    router.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    router.audioManager.setMode(AudioManager.MODE_IN_CALL);
                }
                router.startBluetoothSco();
                notifyListeners();
                newState = Call.State.InCall;

                break;
            }
            // Candidates arriving during reconnection are held for the next session. The reconnect
            // timer is scheduled keyed by whether this side initiated the call.
            case Reconnecting:
                this.candidatesBuffered = true;
                this.mediaConnector.keepAlive(this.callingParameters.initiator, this.reconnectTimeout);
                newState = Call.State.Reconnecting;

                break;
            // The session has finished. Its timers stop, its elapsed time is added to
            // previousDuration, the controller detaches from it and its stats join sessionHistory.
            // Audio is restored to the values saved in AudioRouter, and every listener gets
            // onCallEnded.
            case Dropping: {
                mediaConnector.removeKeepAlive(callingParameters.initiator, reconnectTimeout);
                mediaConnector.removeDelayed(establishTimeout);
                mediaConnector.stopPeriodic(observerNotifier);
                // Added before the session is dropped from view, so getDuration keeps counting
                // earlier sessions after this one ends.
                previousDuration += mediaConnector.elapsed();
                session.removeObserver(this);
                sessionHistory.add(session.callStats);
                session.removeStatsObserver(qualityListener);

                // release audio routing and restore the previous audio settings
                AudioRouter router = this.audioRouter;
                if (router.audioManager.isBluetoothScoOn()) {
                    router.audioManager.stopBluetoothSco();
                    router.audioManager.setBluetoothScoOn(false);
                }
                router.context.unregisterReceiver(router.headsetReceiver);
                router.setSpeakerOn(router.previousSpeakerOn);
                router.audioManager.setMicrophoneMute(router.previousMicMute);
                router.audioManager.setMode(router.previousMode);

                for (Call.Listener item : this.listeners) {
                    item.onCallEnded(this);
                }
                newState = Call.State.CallFinished;
                break;
            }
            default:
                newState = this.state;
        }
        this.state = newState;
    }

    /**
     * Resets the holder to empty buffered parameters, so commands issued before the new session
     * exists are kept for it. The initiator path creates a session through createOutgoingSession.
     */
    private void startSession(CallParameters initialParams, Optional<SignalingMessage> offer) {
        // For an incoming session, creation runs on the executor. The offer routed right after it
        // may therefore be stored in the buffered parameters rather than delivered directly.
        this.callingParameters = initialParams;
        this.sessionHolder.sessionHolder = Either.<CallSession, CallSessionContainer.CallSessionParams>ofRight(
                new CallSessionContainer.CallSessionParams());
        if (initialParams.initiator) {
            createOutgoingSession();
        } else {
            createSession(true);
            if (offer.isPresent()) {
                routeSignalingMessage(offer.get());
            } else {
                log.warn("intent to start new incoming session but no incoming offer provided");
                // With no session built yet, this drop reason is also stored in the buffered
                // parameters.
                onEvent(CallStatus.connectivityError);
            }
        }
    }

    /**
     * Offers go to the live session's offer handler, or are buffered as remoteOffer. A second
     * buffered offer replaces the first.
     */
    private void routeSignalingMessage(SignalingMessage message) {
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().onRemoteOffer(message);
        } else {
            sessionContainer.sessionHolder.right.orNull().remoteOffer = Optional.of(message);
        }
    }

    /**
     * Absent until a live session exists and that session reports an id.
     */
    @Override
    public final Optional<String> findCallId() {
        return OptionalUtils.flatMapOptional(this.sessionHolder.sessionHolder.left, CallSession.sessionIdFunction);
    }

    /**
     * Parameters can only be swapped before any session is live. Afterwards the call is only
     * logged and nothing changes.
     */
    @Override
    public final void start(CallParameters callParams) {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            log.error("One does not simply change callingParameters. Use \'replaceSession\' instead");
        } else {
            this.callingParameters = callParams;
        }
    }

    /**
     * Video and speaker are reset first so the new session starts from a known state. The old
     * session is detached from this controller before it is closed with the reconnectSession
     * reason. Its later state updates, such as dropping, therefore never reach
     * handleCallStateChange, and the call is not reported as ended. The new session starts only
     * after the close future has yielded the old session's details.
     */
    @Override
    public final void startWith(final CallParameters initialParams, final Optional<SignalingMessage> offer) {
        log.info("replace existing session");
        setVideoEnabled(false);
        this.audioRouter.setSpeakerOn(false);
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            CallSession session = this.sessionHolder.getSession();
            session.removeObserver(this);
            session.removeStatsObserver(this.qualityListener);
            this.mediaConnector.removeKeepAlive(this.callingParameters.initiator, this.reconnectTimeout);
            session.signaling.close();
            session.closeFuture = Optional.of(session.closeSession(CallStatus.reconnectSession));
            Futures.addCallback(Futures.transform(session.closeFuture.get(),
                    new CallStatsFunction(session)), new FutureCallback() {
                @Override
                public final void onSuccess(Object details) {
                    SessionDetails deets = (SessionDetails) details;
                    CallController2.this.sessionHistory.add(deets);
                    CallController2.log.warn("session details size: {}",
                            CallController2.this.sessionHistory.details.size());
                    // The replaced session's details are recorded before the new session starts,
                    // so the history keeps the order in which sessions ran.
                    CallController2.this.startSession(initialParams, offer);
                }

                @Override
                public final void onFailure(@Nonnull Throwable t) {
                    CallController2.log.error("failed to replace session due to error {}",
                            GeneralUtils.describeThrowable(t));
                    // The old session is still in the holder at this point, so this drop reaches
                    // it rather than being buffered.
                    CallController2.this.onEvent(CallStatus.connectivityError);
                }
            });
        } else {
            startSession(initialParams, offer);
        }
    }

    /**
     * Used when an incoming offer wins tie-breaking. The call adopts the offer's call id, and
     * candidates are buffered until the replacement session reaches a connecting state.
     */
    @Override
    public final void startFromMessage(CallParameters callParams, SignalingMessage incomingOffer) {
        this.candidatesBuffered = true;
        this.callId = incomingOffer.getCid();
        log.info("replace existing session due to tie breaking. new CallID: {}", this.callId);
        startWith(callParams, Optional.of(incomingOffer));
    }

    /**
     * Drops the live session now, or stores the reason as localDropReason. A later buffered reason
     * overwrites an earlier one.
     */
    @Override
    public final void onEvent(CallStatus reason) {
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().dropCall(reason);
        } else {
            sessionContainer.sessionHolder.right.orNull().localDropReason = Optional.of(reason);
        }
    }

    /**
     * Dispatches on the message's action type. Offer, answer, terminate and content-modify
     * messages go to the live session or into the matching buffered slot. Candidates may be held
     * back, and SessionInfo is ignored.
     */
    @Override
    public final void onSignalingMessage(SignalingMessage message) {
        SignalingMessage.ActionType incomingAction = message.getActionType();

        log.info("incoming signaling message {}, for call {}", incomingAction, message.getCid());
        switch (incomingAction) {
            case SessionInitiate:
                routeSignalingMessage(message);
                break;
            case SessionAccept:
                CallSessionContainer sessionContainer = this.sessionHolder;
                if (sessionContainer.sessionHolder.left.isPresent()) {
                    sessionContainer.sessionHolder.left.orNull().onRemoteAnswer(message);
                } else {
                    sessionContainer.sessionHolder.right.orNull().remoteAnswer = Optional.of(message);
                }
                break;
            case SessionTerminate:
                // Only a busy drop reason plays the busy tone; every terminate, one without a drop
                // reason too, is forwarded to the session or kept until one exists.
                for (String value : message.getDropReason().asSet()) {
                    CallStatus status = CallStatus.fromString(value);
                    if (CallStatus.busy == status) {
                        AudioRouter router = this.audioRouter;
                        if (router.toneGenerator != null) {
                            // The second argument of startTone is the tone's duration in
                            // milliseconds, here 3000.
                            router.toneGenerator.startTone(40, 3000);
                        }
                    }
                }
                sessionContainer = this.sessionHolder;

                if (sessionContainer.sessionHolder.left.isPresent()) {
                    sessionContainer.sessionHolder.left.orNull().onRemoteDrop(message);
                } else {
                    sessionContainer.sessionHolder.right.orNull().remoteDrop = Optional.of(message);
                }
                break;
            case SessionInfo:
                // skip
                break;
            case TransportInfo:
                // Stored while buffering is on, or when no session is live yet. Each arrival
                // rebuilds the immutable set with the newest message first: A then B becomes {B,
                // A}, so the drain delivers B before A. Messages that are equal collapse into one
                // entry.
                if (this.candidatesBuffered || !this.sessionHolder.sessionHolder.left.isPresent()) {
                    this.pendingRemoteCandidates = ImmutableSet.<SignalingMessage>builder().add(message)
                            .addAll(this.pendingRemoteCandidates).build();
                    log.info("remote candidate stored");
                } else {
                    this.sessionHolder.getSession().onRemoteIceCandidates(message);
                }
                break;
            case ContentModify:
                log.info("content modify message processed");
                sessionContainer = this.sessionHolder;
                if (sessionContainer.sessionHolder.left.isPresent()) {
                    sessionContainer.sessionHolder.left.orNull().onRemoteVideoProvided(message);
                } else {
                    sessionContainer.sessionHolder.right.orNull().remoteContentModify = Optional.of(message);
                }
                break;
            default:
                log.warn("undefined incoming signaling packet: {}", incomingAction.toString());
                break;
        }
    }

    /**
     * Observer callback from a session. Sessions are the only objects this controller registers
     * on, so the cast matches what they pass.
     */
    @Override
    public final void handleUpdate(Object session) {
        handleCallStateChange((CallSession) session);
    }

    /**
     * The renderer is also kept in a field, so handleCallStateChange attaches it to every later
     * session.
     */
    @Override
    public final void addLocalRenderer(VideoRenderer renderer) {
        this.localRenderer = Optional.of(renderer);
        log.info("local stream renderer set");
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().addLocalRenderer(renderer);
        } else {
            sessionContainer.sessionHolder.right.orNull().localVideoRenderer = Optional.of(renderer);
        }
    }

    /**
     * Session creation runs on the executor. The holder's creation callback receives the built
     * session or the failure.
     */
    @Override
    public final void createSession(boolean incoming) {
        Futures.addCallback(this.executor.submit(new SessionCallable(incoming)),
                this.sessionHolder.sessionCreationCallback);
    }

    @Override
    public final AccountId getPeerId() {
        return this.opponent.getPersonID();
    }

    @Override
    public final void addRemoteRenderer(VideoRenderer renderer) {
        this.remoteRenderer = Optional.of(renderer);
        log.info("remote stream renderer set");
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().addRemoteRenderer(renderer);
        } else {
            sessionContainer.sessionHolder.right.orNull().remoteVideoRenderer = Optional.of(renderer);
        }
    }

    @Override
    public final void setAudioEnabled(boolean enabled) {
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().setAudioEnabled(enabled);
        } else {
            sessionContainer.sessionHolder.right.orNull().voiceEnabledOption = Optional.of(enabled);
        }
    }

    /**
     * Starts creating an outgoing session (incoming=false).
     */
    @Override
    public final void createOutgoingSession() {
        Futures.addCallback(this.executor.submit(new SessionCallable(false)),
                this.sessionHolder.sessionCreationCallback);
    }

    @Override
    public final void removeLocalRenderer(VideoRenderer renderer) {
        this.localRenderer = Optional.absent();
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().removeLocalRenderer(renderer);
        } else {
            sessionContainer.sessionHolder.right.orNull().localVideoRenderer = Optional.absent();
        }
        log.info("local stream renderer removed");
    }

    /**
     * Also recorded in callingParameters, so the Connected branch and a reconnect rebuild apply
     * the same choice to the next session.
     */
    @Override
    public final void setSpeakerOn(boolean enabled) {
        this.audioRouter.setSpeakerOn(enabled);
        this.callingParameters.speakerOn = enabled;
    }

    @Override
    public final void removeRemoteRenderer(VideoRenderer renderer) {
        this.remoteRenderer = Optional.absent();
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().removeRemoteRenderer(renderer);
        } else {
            sessionContainer.sessionHolder.right.orNull().remoteVideoRenderer = Optional.absent();
        }
        log.info("remote stream renderer removed");
    }

    @Override
    public final void setSpeakerRequested(boolean enabled) {
        this.audioRouter.setSpeakerRequested(enabled);
    }

    /**
     * Reports false while no session is live, even when a buffered voice setting exists.
     */
    @Override
    public final boolean isAudioEnabled() {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            return this.sessionHolder.getSession().isAudioEnabled();
        }
        return false;
    }

    @Override
    public final void setVideoEnabled(boolean enabled) {
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().setVideoEnabled(enabled);
        } else {
            sessionContainer.sessionHolder.right.orNull().videoEnabledOption = Optional.of(enabled);
        }
    }

    @Override
    public final boolean isSpeakerOn() {
        return this.audioRouter.speakerOn;
    }

    @Override
    public final boolean isVideoActive() {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            return this.sessionHolder.getSession().isVideoActive();
        }
        return false;
    }

    @Override
    public final boolean isRemoteVideoActive() {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            return this.sessionHolder.getSession().isRemoteVideoActive();
        }
        return false;
    }

    /**
     * Ends the call as the user does (reject: the reason follows the phase of the call).
     */
    @Override
    public final void hangUp() {
        // Before a session is live this does nothing, so no drop reason is buffered.
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            reject();
        }
    }

    @Override
    public final boolean isFrontCamera() {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            return this.sessionHolder.getSession().isFrontCamera();
        }
        return false;
    }

    /**
     * Adds the current elapsed time to that of finished sessions. For example, 40 s from a first
     * session plus 15 s so far gives 55 s.
     */
    @Override
    public final long getDuration() {
        return this.previousDuration + this.mediaConnector.elapsed();
    }

    /**
     * Absent until a live session exists and that session reports a drop reason.
     */
    @Override
    public final Optional<SessionReason> getDropReason() {
        return OptionalUtils.flatMapOptional(this.sessionHolder.sessionHolder.left,
                CallSession.dropReasonFunction);
    }

    /**
     * Converts every stored session report into a JSON array with a new Jackson mapper. The result
     * is always present: with no finished sessions it is an empty array.
     */
    @Override
    public final Optional<ArrayNode> getStats() {
        log.info("call details: had {} sessions", this.sessionHistory.details.size());
        return Optional
                .<ArrayNode>of((ArrayNode) new ObjectMapper().valueToTree(ImmutableList.copyOf(
                        CollectionUtils.transform(this.sessionHistory.details, SessionDetails.REPORT_FUNCTION))));
    }

    /**
     * True when at least one stored session's marker is present and is one of
     * SessionDetailsStore.MARKERS. Sessions without a marker are skipped.
     */
    @Override
    public final boolean isAnswered() {
        return !CollectionUtils.isEmpty(CollectionUtils.filter(Optional
                        .presentInstances(CollectionUtils
                                .transform(this.sessionHistory.details, SessionDetails.MARKER_FUNCTION)),
                PredicateFactories.contains((Iterable) SessionDetailsStore.MARKERS)));
    }

    /**
     * The event listener hears about the answer before the session does. With no live session,
     * acceptance is kept as the buffered callAccepted flag.
     */
    @Override
    public final void accept() {
        for (CallController3.CallEventListener eventListener : this.eventListener.asSet()) {
            eventListener.onAnswered();
        }
        CallSessionContainer sessionContainer = this.sessionHolder;
        if (sessionContainer.sessionHolder.left.isPresent()) {
            sessionContainer.sessionHolder.left.orNull().acceptCall();
        } else {
            sessionContainer.sessionHolder.right.orNull().callAccepted = true;
        }
    }

    /**
     * The reason depends on the phase. An established or reconnecting call ends with success.
     * Before that, the caller cancels and the callee declines.
     */
    @Override
    public final void reject() {
        if (this.state == Call.State.InCall || this.state == Call.State.Reconnecting) {
            onEvent(CallStatus.success);
        } else if (this.callingParameters.initiator) {
            onEvent(CallStatus.cancel);
        } else {
            onEvent(CallStatus.decline);
        }
    }

    @Override
    public final boolean isIncoming() {
        return !this.callingParameters.initiator;
    }

    @Override
    public final boolean isReconnecting() {
        if (this.sessionHolder.sessionHolder.left.isPresent()) {
            return this.sessionHolder.getSession().callFsm.getCurrentState() == CallFSM.CallState.Reconnecting;
        }
        return false;
    }

    /**
     * Runs on every Connected transition, including one after a reconnect. Each one sends another
     * onConnected and report to the optional event listener.
     */
    @Override
    public final void notifyListeners() {
        super.notifyListeners();
        for (CallController3.CallEventListener eventListener : this.eventListener.asSet()) {
            eventListener.onConnected();
            eventListener.sendReport();
        }
    }

    @Override
    public final boolean isMicrophoneAvailable() {
        return this.supported;
    }

    @Override
    public final String getId() {
        return this.callId;
    }

    @Override
    public final Call.State getState() {
        return this.state;
    }

    @Override
    public final Call.Quality getQuality() {
        return this.quality;
    }

    @Override
    public final boolean isVideoCall() {
        return this.videoEnabled;
    }
}
