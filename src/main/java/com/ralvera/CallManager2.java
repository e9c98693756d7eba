/*
 * Routes call signaling for WebRTC calls. Jingle stanzas and server events are checked for
 * freshness and handed to handleSignaling. It matches each message to a tracked call or a call
 * still being created, by call id or by peer. Messages with no match are buffered, and new offers
 * become incoming calls or are dropped as busy or blocked. Calls built by CallCreator through the
 * PeerRegistry join the calls list once their future succeeds and leave it when they end; call
 * start and end are recorded through CallRecordsHandler. Audio focus is requested as calls are
 * created and abandoned when the list empties, and two senders deliver Jingle and JSON messages.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import android.content.Context;
import android.media.AudioManager;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.calls.session.Signaling;
import com.ralvera.client.calls.Call;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.sapog.SignalingMessage;
import com.ralvera.core.protocol.sapog.request.SignallingRequest;
import com.ralvera.core.struct.TContactEJ;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallManager2 extends BaseCallController implements Call.Listener {
    static final Logger log = LoggerFactory.getLogger(CallManager2.class);
    /**
     * Orphan signaling messages keyed by call id, each list in arrival order. handleSignaling
     * fills it when nothing matches a message, flushPending replays it, and OrphanCandidateRemover
     * or registerCall clear it. Changes go through read with a function that edits the map;
     * lookups use snapshot.
     */
    final ObservableCollections.ObservableImmutableMap<String, List<SignalingMessage>> pendingSignaling =
        ObservableCollections.observableImmutableMap(Maps.<String, List<SignalingMessage>>newHashMap());
    /**
     * Memoized in the constructor, so every CallController2 built by CallCreator shares the one
     * instance the wrapped supplier returns on first use.
     */
    private final Supplier<PeerConnectionApi> sessionSupplier;
    private final JingleService jingleSessionManager;
    /**
     * One JingleIqFactory acts as the freshness filter for stanzas and events, and as the
     * validator given to both senders, the records handler and SignalingFactory.
     */
    final JingleIqFactory expiryFilter;
    private final WiperApiConnection connection;
    private final IncomingStanzaListener incomingStanzaListener = new IncomingStanzaListener();
    private final SignalingFactory callSessionFactory;
    private final JsonSender jsonSender;
    private final CallRecordsHandler signallingSender;
    /**
     * Account holder shared with CallRecordsHandler and SignalingFactory; dropSessions reads the
     * organization from it.
     */
    private final UserAccountHolder sharedContext;
    /**
     * Knows about phone (PSTN) calls and holds audio focus: focus is requested when a call is
     * created or replaced, and abandoned when calls becomes empty.
     */
    private final PhoneStateMonitor audioFocus;
    private final SignalingEventListener eventListener = new SignalingEventListener();
    private final Context context;
    private final JingleSender jingleSender;
    /**
     * Calls still being created, keyed by call id and by peer account; findCall and the busy check
     * in handleSignaling search here as well as in calls.
     */
    private final PeerRegistry futureCalls;
    private final ReconnectListener reconnectListener = new ReconnectListener();
    /**
     * Calls tracked by this manager.
     */
    private List<WebRtcCall> calls = ImmutableList.of();
    /**
     * Absent until setEventListener is called; told of every received offer and passed to each
     * CallController2 at creation.
     */
    private Optional<CallController3.CallEventListener> callListener = Optional.absent();
    private final ServerInfoProvider serverInfoHelper;

    /**
     * Wires collaborators in dependency order: the supplier gets its context before it is
     * memoized, and the senders and JingleService exist before SignalingFactory, which needs all
     * of them. Subscriptions to events, XMPP resume sync and connectivity are all made here.
     */
    public CallManager2(WiperClientApi appContext, Context context, ContactsManager contactsManager, AccountManager2 accountManager, PresenceManager presenceManager,
        CallSessionSupplier supplier) {

        super(appContext, contactsManager, accountManager.accountCache, presenceManager);

        this.context = context;
        connection = appContext.getWiperApiConnection();

        appContext.getEventListenerRegistry().subscribe(eventListener);

        supplier.context = context;
        // Guava memoize calls the wrapped supplier only on the first get and returns that same
        // session API afterwards.
        sessionSupplier = Suppliers.memoize(supplier);

        audioFocus = new PhoneStateMonitor(context);

        sharedContext = accountManager.accountHolder;

        final PhoneStateMonitor monitor = audioFocus;
        final AudioFocusLossListener lossListener = new AudioFocusLossListener();
        // The set is rebuilt rather than edited, with the loss listener placed ahead of any
        // listeners the monitor already had.
        monitor.pstnListeners = ImmutableSet.<PhoneStateMonitor.PstnCallListener> builder().add(lossListener).addAll(monitor.pstnListeners).build();
        serverInfoHelper = new ServerInfoProvider(appContext);

        futureCalls = new PeerRegistry(appContext.getDiskExecutor());

        expiryFilter = new JingleIqFactory(appContext.getServerClock());

        // Setup signaling senders
        signallingSender = new CallRecordsHandler(connection, sharedContext, expiryFilter);

        jingleSessionManager = new JingleService(appContext.getXmppConnectionHandler(), incomingStanzaListener);

        jingleSender = new JingleSender(appContext.getDiskExecutor(), expiryFilter);
        jsonSender = new JsonSender(appContext.getDiskExecutor(), expiryFilter);

        // JingleSender becomes the XmppResume sync callback; ReconnectListener, added next, covers
        // the JSON sender by calling sync when connectivity returns.
        appContext.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.XmppResume, jingleSender);

        appContext.getConnectivityState().addObserver(reconnectListener);

        // Built last because it takes both senders, the connection and JingleService; executor is
        // inherited from BaseCallController.
        callSessionFactory = new SignalingFactory(sharedContext, expiryFilter, executor, jsonSender, jingleSender, connection, jingleSessionManager);
    }

    /**
     * Matches calls whose STATE value equals state; used to tell finished calls from the rest.
     */
    private static Predicate<WebRtcCall> byState(final Call.State state) {
        return Predicates.compose(Predicates.equalTo(state), WebRtcCall.STATE);
    }

    /**
     * Matches calls whose peer id equals jid, so an offer can be tied to a call with the same
     * person even when the call id differs.
     */
    private static Predicate<WebRtcCall> byJid(final AccountId jid) {
        return Predicates.compose(Predicates.equalTo(jid), WebRtcCall.PEER_ID);
    }

    /**
     * Builds parameters for a new or restarted session: voice on, front camera, video as asked,
     * ICE servers and timeouts from the current server info, and Jingle or JSON as the preferred
     * transport. Server info and the auth token are read afresh on each build.
     */
    private CallParameters createCallParameters(boolean initiator, boolean video, boolean jingle) {
        log.info("going to create calling parameters for {} {} call", initiator ? "outgoing" : "incoming", video ? "video" : "audio");

        final CallParameters.CallParametersBuilder paramsBuilder = CallParameters.builder();

        paramsBuilder.initiator = initiator;
        paramsBuilder.localVoiceOn = true;
        paramsBuilder.localVideoOn = video;
        paramsBuilder.useFrontCamera = true;

        {
            final ServerInfoProvider helper = serverInfoHelper;
            final ServerInfo serverInfo = helper.client.getServerInfo();
            final List<URI> stunURIs = serverInfo.getStunServers();
            final List<URI> turnURIs = serverInfo.getTurnServers();

            final ServerInfoProvider.IceAuthorizationCredentials credentials = new ServerInfoProvider.IceAuthorizationCredentials("", "");
            final AuthToken cookie = helper.client.getWiperApiConnection().getAuthToken();
            // The TURN servers log in with the auth cookie as "name=value" and the fixed
            // password "0". For example, cookie s=abc gives the login "s=abc". The STUN
            // servers use empty credentials.
            final String cookieLogin = new StringBuilder(42).append(cookie.getUnSsData()).append('=').append(cookie.getUnSsSign()).toString();
            final ServerInfoProvider.IceAuthorizationCredentials turnCredentials =
                new ServerInfoProvider.IceAuthorizationCredentials(cookieLogin, "0");

            // ICE servers from the STUN URLs and from the TURN URLs are combined into one list.
            paramsBuilder.iceServers = CollectionUtils.merge(helper.buildIceServers(stunURIs, credentials), helper.buildIceServers(turnURIs, turnCredentials));
        }

        {
            // The server value is multiplied by 1000 for the parameter; for example 30 gives
            // 30000.
            final int expirationTimeout = serverInfoHelper.client.getServerInfo().getPort();
            ServerInfoProvider.LOG.warn("SignalingExpirationTimeout: {}", expirationTimeout);
            paramsBuilder.callEstablishmentTimeout = expirationTimeout * 1000;
        }

        {
            // Same scaling: a value of 5 gives a callReconnectTimeout of 5000.
            final int reconnectTimeout = serverInfoHelper.client.getServerInfo().getMaxRetries();
            ServerInfoProvider.LOG.warn("SignalingReconnectTimeout: {}", reconnectTimeout);
            paramsBuilder.callReconnectTimeout = reconnectTimeout * 1000;
        }

        // Jingle offers keep Jingle; outgoing calls from createCall pass false and so prefer JSON.
        paramsBuilder.preferredSignalingTransport = jingle ? Signaling.Transport.Jingle : Signaling.Transport.JSON;

        final CallParameters parameters = paramsBuilder.build();
        log.info("created calling parameters");
        return parameters;
    }

    /**
     * Sends status to every tracked call the predicate rejects and drops it, keeping the rest in
     * order. A copy is edited and then assigned back in one step. For example, with calls A, B and
     * C and a predicate matching only B, A and C get status and calls becomes [B].
     */
    private void endCallsExcept(Predicate<WebRtcCall> predicate, CallStatus status) {
        final List<WebRtcCall> calls4kill = Lists.newArrayList(calls);
        for (Iterator<WebRtcCall> iterator = calls4kill.iterator(); iterator.hasNext(); ) {
            WebRtcCall call = iterator.next();
            if (!predicate.apply(call)) {
                call.onEvent(status);
                iterator.remove();
            }
        }

        calls = ImmutableList.copyOf(calls4kill);
    }

    /**
     * The listener is added first so onCallStarted and onCallEnded reach this manager; the call is
     * then appended by building a new immutable list, leaving the old one untouched.
     */
    private void addCall(WebRtcCall call) {
        call.addListener(this);

        calls = ImmutableList.<WebRtcCall> builder().addAll(calls).add(call).build();
    }

    /**
     * Refuses an offer that never became a call. For a Jingle message a session built from the IQ
     * sends terminate with the reason. Then a JSON session fed the message sends terminate, and a
     * CallEnd record with cid, initiator and responder goes to the server. Jingle send errors are
     * only logged, and the JSON steps still run.
     */
    private void dropSessions(SignalingMessage message, CallStatus reason) {
        // Drop JingleSession
        for (JingleSignalingMessage jingleMessage : OptionalUtils.keepNullableType(message, JingleSignalingMessage.class).asSet()) {
            final JingleIq jingle = jingleMessage.jingle;

            try {
                final WebRtcJingleSession dropSession = jingleSessionManager.jingleManager.createSession(jingleSender, jingle);

                final Optional<JingleIqFactory> validator = OptionalUtils.keepNullableType(expiryFilter, JingleIqFactory.class);
                // Terminate is sent only when a session was created and expiryFilter is a
                // JingleIqFactory.
                if (dropSession != null && validator.isPresent()) {
                    dropSession.sendTerminate(validator.get(), reason);
                }
            } catch (XMPPException e) {
                log.error("failed to drop jingle session", e);
            } catch (SmackException.NotConnectedException e) {
                log.error("failed to drop jingle session", e);
            }
        }

        // Drop JSONSignallingSession and send CallEnd to server
        final JingleSignalingSession droppedSession =
            new JingleSignalingSession(message.getCid(), sharedContext.getOrganization(), expiryFilter, jsonSender, executor, connection);
        droppedSession.startIncomingSession(message);
        droppedSession.sendTerminate(reason);
        final CallRecordsHandler callRecordsHandler = signallingSender;
        // The session reason is looked up from the text of the CallStatus through
        // SessionReason.fromString.
        final Optional<SessionReason> dropReason = Optional.of(SessionReason.fromString(reason.toString()));
        final Optional<ArrayNode> dropDetails = Optional.absent();
        if (dropReason.isPresent()) {
            final CallRecordsHandler.JSONCallInfo callInfo = new CallRecordsHandler.JSONCallInfo();
            callInfo.cid = message.getCid();
            callInfo.initiator = message.getInitiator();
            callInfo.responder = message.getResponder();
            callRecordsHandler.sendSignalingRequest(SignallingRequest.CallEnd, callInfo, dropReason.get(), dropDetails);
        } else {
            CallRecordsHandler.log.error("No drop reason provided!");
        }
    }

    /**
     * Takes the call with this id out of calls and stops listening to it; an id that matches only
     * a future removes nothing. If the resulting list is empty, audio focus is abandoned when the
     * monitor allows audio changes.
     */
    private void removeCall(String callId) {
        final List<WebRtcCall> calls4kill = Lists.newArrayList(calls);

        @SuppressWarnings ("OptionalUsedAsFieldOrParameterType")
        final Optional<Either<WebRtcCall, CallFuture>> callOrFuture = findCall(callId);
        for (Either<WebRtcCall, CallFuture> either : callOrFuture.asSet()) {
            for (WebRtcCall call : either.left.asSet()) {
                call.removeListener(this);
                calls4kill.remove(call);
            }
        }
        if (calls4kill.isEmpty()) {
            final PhoneStateMonitor monitor = audioFocus;
            PhoneStateMonitor.log.debug("release audio focus");
            if (monitor.canModifyAudioSettings()) {
                monitor.audioManager.abandonAudioFocus(monitor.focusListener);
            }
        }

        calls = ImmutableList.copyOf(calls4kill);
    }

    @SuppressWarnings ("OptionalUsedAsFieldOrParameterType")
    private Optional<Either<WebRtcCall, CallFuture>> findCall(String callId) {
        @SuppressWarnings("ConstantConditions")
        final Optional<WebRtcCall> call = Optional.fromNullable(CollectionUtils.firstMatch(calls, byCallId(callId)));
        final Optional<CallFuture> future = futureCalls.findPeer(callId);

        final Optional<Either<WebRtcCall, CallFuture>> result;

        if (call.isPresent()) {
            result = Optional.of(Either.<WebRtcCall, CallFuture> ofLeft(call.get()));
        } else if (future.isPresent()) {
            result = Optional.of(Either.<WebRtcCall, CallFuture> ofRight(future.get()));
        } else {
            result = Optional.absent();
        }

        return result;
    }

    /**
     * Replays buffered messages for callId on the current thread in arrival order. Callers run it
     * right after registering the future, so findCall can now route each message to that future. A
     * null lookup means nothing was buffered; the removal task is scheduled either way.
     */
    private void flushPending(final String callId) {
        final List<SignalingMessage> messages = pendingSignaling.snapshot.get(callId);

        if (messages != null) {
            log.info("going to pick {} messages", messages.size());
            for (SignalingMessage message : messages) {
                handleSignaling(message);
            }
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Removal runs later on the executor, so any message buffered for callId before
                // the task runs is dropped along with the rest.
                pendingSignaling.read(new OrphanCandidateRemover(CallManager2.this, callId));
            }
        });
    }

    // Function and Predicates //

    private static Predicate<WebRtcCall> byCallId(final String callId) {
        // Matches calls whose CALL_ID value equals callId; used by findCall and the busy check.
        return Predicates.compose(Predicates.equalTo(callId), WebRtcCall.CALL_ID);
    }

    // Creation //

    @Override
    public final ListenableFuture<Call> createCall(final String cid, CallOpponent opponent, boolean videoMode) {
        // Registers an outgoing CallCreator under cid and replays any signaling already buffered
        // for cid. On success the call is tracked and opens its outgoing session; on failure
        // buffered messages for cid are dropped. The returned future only widens WebRtcCall to
        // Call.
        final CallFuture webCall = futureCalls.addPeer(cid, opponent, new CallCreator(cid, true, videoMode, false, opponent));
        flushPending(cid);
        Futures.addCallback(webCall, new FutureCallback<WebRtcCall>() {
            @Override
            public void onSuccess(WebRtcCall call) {
                addCall(call);
                call.createOutgoingSession();
            }

            @Override
            public void onFailure(@Nonnull Throwable t) {
                log.error("Failed to create new call, {}", GeneralUtils.describeThrowable(t));
                pendingSignaling.read(new OrphanCandidateRemover(CallManager2.this, cid));
            }
        });
        return Futures.transform(webCall, new Function<WebRtcCall, Call>() {
            @Override
            public Call apply(WebRtcCall webRtcCall) {
                return webRtcCall;
            }
        });
    }

    @Override
    public final CallPromise initiateCall(Contact contact, boolean video) {
        // Adds a step to the base promise, run on the background executor, that records CallStart
        // once the call future succeeds and passes the call on unchanged. A failed base future
        // skips the record, and the new promise keeps the base call id and contact.
        final CallPromise promise = super.initiateCall(contact, video);

        // Records the call start on a background executor
        final Function<Call, Call> recorder = new Function<Call, Call>() {
            private Call recordCallStart(Call call) {
                final CallRecordsHandler callRecordsHandler = signallingSender;
                final CallRecordsHandler.JSONCallInfo callInfo = callRecordsHandler.createCallInfo(call);
                callRecordsHandler.sendSignalingRequest(SignallingRequest.CallStart, callInfo, null, Optional.<ArrayNode> absent());
                log.info("new call created. total calls: {}", registry.size());
                return call;
            }

            @Override
            public Call apply(Call call) {
                return recordCallStart(call);
            }
        };

        final ListeningExecutorService backgroundExecutor = BackgroundExecutors.instance();
        return CallPromise.of(promise.callID, promise.contact, Futures.transform(promise.future, recorder, backgroundExecutor));
    }

    // Event processing //

    @Override
    public final void setEventListener(Optional<CallController3.CallEventListener> callListener) {
        this.callListener = callListener;
    }

    @Override
    public final void onCallEnded(Call call) {
        // An ended call leaves this manager's tracking list, and audio focus is released if that
        // list becomes empty.
        removeCall(call.getId());
    }

    /**
     * Handles every signaling message. A SessionInitiate offer is matched by call id (a duplicate
     * or a reconnect), then by peer (tie breaking), or else becomes a new incoming call after a
     * busy check. Any other action goes to the call or future with the same cid, or waits in
     * pendingSignaling until one appears.
     */
    protected final void handleSignaling(final SignalingMessage message) {
        final SignalingMessage.ActionType type = message.getActionType();
        log.info("incoming signaling message {}, for call {}", type, message.getCid());

        if (type == SignalingMessage.ActionType.SessionInitiate) {
            // The listener hears of every offer, including duplicates and offers dropped later.
            for (final CallController3.CallEventListener eventListener : callListener.asSet()) {
                eventListener.onOfferReceived();
            }

            final String cid = message.getCid();
            final AccountId sid = message.getFrom();

            @SuppressWarnings ("OptionalUsedAsFieldOrParameterType")
            final Optional<Either<WebRtcCall, CallFuture>> maybeCallHolder = findCall(cid);
            final boolean jingle = message instanceof JingleSignalingMessage;

            if (maybeCallHolder.isPresent()) {
                final Either<WebRtcCall, CallFuture> holder = maybeCallHolder.get();
                if (holder.left.isPresent()) {
                    final WebRtcCall call = holder.left.orNull();
                    final Optional<String> sessionId = call.findCallId();
                    // The same cid with the same session id means the offer was seen already; a
                    // different session id on a known cid restarts the call with the new offer.
                    if (sessionId.isPresent() && StringUtils.equals(sessionId.get(), message.getSid())) {
                        log.debug("duplicated invite received. Ignore it");
                    } else {

                        log.debug("offer for new session in existing call, initiate reconnect");
                        // The restarted session keeps the user's current microphone, speaker,
                        // camera and video choices instead of the defaults of
                        // createCallParameters.
                        final CallParameters parameters = createCallParameters(false, call.isVideoActive(), jingle);
                        parameters.localVoiceOn = call.isAudioEnabled();
                        parameters.speakerOn = call.isSpeakerOn();
                        parameters.useFrontCamera = call.isFrontCamera();
                        call.startWith(parameters, Optional.of(message));
                    }
                } else {
                    final CallFuture callFuture = holder.right.orNull();
                    // A call still being created takes parameters from the offer and is then given
                    // the message.
                    callFuture.callParameters = Optional.of(createCallParameters(false, message.isVideoProvided(), jingle));
                    callFuture.onSignalingMessage(message);
                }
            } else {
                // No call has this cid, so look for one with the same peer; a live call is
                // preferred over a future, as in findCall.
                final Optional<WebRtcCall> aliasCall = Optional.fromNullable(CollectionUtils.firstMatch(calls, byJid(sid)));
                final Optional<CallFuture> aliasCallFuture =
                    Optional.fromNullable(CollectionUtils.firstMatch(futureCalls.peers.snapshot, PeerRegistry.predicateByKey(sid)));

                final Optional<Either<WebRtcCall, CallFuture>> result;
                if (aliasCall.isPresent()) {
                    log.info("found existing call for JID {}", sid);
                    result = Optional.of(Either.<WebRtcCall, CallFuture> ofLeft(aliasCall.get()));
                } else if (aliasCallFuture.isPresent()) {
                    log.info("found future call for JID {}", sid);
                    result = Optional.of(Either.<WebRtcCall, CallFuture> ofRight(aliasCallFuture.get()));
                } else {
                    result = Optional.absent();
                }

                if (result.isPresent()) {
                    log.warn("tie breaking");
                    final Either<WebRtcCall, CallFuture> holder = result.get();
                    if (holder.left.isPresent()) {
                        final WebRtcCall call = holder.left.orNull();
                        final String existingSid = call.findCallId().or("");
                        final String incomingSid = message.getSid();
                        log.info("tie breaking: existingSid: {}, incomingSid: {}", existingSid, incomingSid);
                        // The lower session id wins. With existing "a1" and incoming "b2", "a1"
                        // sorts first, so the incoming offer is dropped as alternativeSession.
                        // With existing "c3", or an existing call with no session id (empty
                        // string), the incoming offer wins and the existing call restarts from it.
                        if (existingSid.compareTo(incomingSid) < 0 && !existingSid.isEmpty()) {
                            log.info("tie breaking, new call has newer sid, drop remote call, winning session: {}", existingSid);
                            dropSessions(message, CallStatus.alternativeSession);
                        } else {
                            log.info("tie breaking, new call has older sid, replace existing call, winning session: {}", incomingSid);
                            // Taking the call out and adding it back moves it to the end of calls
                            // and registers the listener again. removeCall may abandon audio
                            // focus, which is then requested again below.
                            removeCall(call.getId());
                            final boolean jingle1 = message instanceof JingleSignalingMessage;
                            final CallParameters parameters = createCallParameters(false, message.isVideoProvided(), jingle1);
                            call.startFromMessage(parameters, message);
                            addCall(call);
                            final PhoneStateMonitor monitor = audioFocus;
                            if (monitor.canModifyAudioSettings()) {
                                monitor.audioManager.requestAudioFocus(monitor.focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                            }
                        }
                    } else {
                        final CallFuture callFuture = holder.right.orNull();
                        // As in the cid case, a future takes parameters from the offer and then
                        // receives it.
                        callFuture.callParameters = Optional.of(createCallParameters(false, message.isVideoProvided(), jingle));
                        callFuture.onSignalingMessage(message);
                    }
                } else {

                    // Calls that do not block a new offer: those with the same cid, finished ones,
                    // or those with the same peer.
                    final Predicate<WebRtcCall> localCallPredicate =
                        Predicates.or(byCallId(cid), byState(Call.State.CallFinished), byJid(sid));

                    final boolean dropIncoming;
                    // An active phone call always makes the new offer busy.
                    if (audioFocus.hasPstnCall) {
                        dropIncoming = true;
                    } else {
                        final Predicate<CallFuture> futurePredicate =
                            Predicates.or(PeerRegistry.predicateById(cid), PeerRegistry.predicateByKey(sid));

                        // Busy when any future has another cid and another peer, or any tracked
                        // call is unfinished with another cid and another peer. For example, a
                        // finished call with someone else does not block, but an ongoing one does.
                        dropIncoming = CollectionUtils.firstMatch(futureCalls.peers.snapshot, Predicates.not(futurePredicate)) != null
                            || null != CollectionUtils.firstMatch(calls, Predicates.not(localCallPredicate));
                    }

                    if (dropIncoming) {
                        log.warn("alternative incoming call while already having one, dropping incoming");
                        dropSessions(message, CallStatus.busy);
                    } else {

                        final CallOpponent opponent;
                        // The caller becomes an opponent: from the from-JID for Jingle offers,
                        // from the message sender otherwise. Unknown accounts get a stub opponent;
                        // known ones use their conversation status, which is normal when they are
                        // not in the contact list.
                        if (message instanceof JingleSignalingMessage) {
                            final JingleSignalingMessage jingleMessage = (JingleSignalingMessage) message;

                            final String fromJid = jingleMessage.jingle.getFrom();
                            if (StringUtils.isEmpty(fromJid)) {
                                // An empty from-JID throws here, before any call or future exists
                                // for cid.
                                throw Exceptions.unsupported("Can't create participant for empty JID");
                            }
                            final AccountId jidAccount = JidParser.parse(fromJid);
                            final TAccountFull fromAccount = presences.getAccountByKey(jidAccount);
                            final TContactEJ contact = contacts.contactList.get(jidAccount);
                            final ConversationStatus status = contact == null ? ConversationStatus.normal : contact.getStatus();
                            final boolean isAccountUnknown = fromAccount == null;
                            if (isAccountUnknown) {
                                opponent = CallOpponents.PersonStubOpponent.of(Either.<AccountId, String> ofRight(Checks.checkNotEmpty(fromJid)));
                            } else {
                                opponent = CallOpponents.forConversation(fromAccount, status);
                            }
                        } else {
                            final AccountId from = message.getFrom();
                            Checks.checkNotNull(from);
                            final TAccountFull fromAccount = presences.getAccountByKey(from);
                            final TContactEJ contact = contacts.contactList.get(from);
                            final ConversationStatus status = contact == null ? ConversationStatus.normal : contact.getStatus();
                            final boolean isAccountUnknown = fromAccount == null;
                            if (isAccountUnknown) {
                                opponent = CallOpponents.PersonStubOpponent.of(Either.<AccountId, String> ofLeft(Checks.checkNotNull(from)));
                            } else {
                                opponent = CallOpponents.forConversation(fromAccount, status);
                            }
                        }
                        // Opponents that cannot be called have the offer dropped as blocked.
                        if (opponent.canCall()) {
                            log.debug("handle new incoming...");
                            final CallFuture webCall =
                                futureCalls.addPeer(cid, opponent, new CallCreator(cid, false, message.isVideoProvided(), message instanceof JingleSignalingMessage, opponent));
                            flushPending(cid);
                            Futures.addCallback(webCall, new FutureCallback<WebRtcCall>() {
                                @Override
                                public void onSuccess(final WebRtcCall call) {
                                    addCall(call);
                                    // The call is tracked before it is registered and announced;
                                    // registry.register hooks observerAdapter to it before the
                                    // listener hears of it.
                                    executor.execute(new ConversationRemover(call.getPeer().getPersonID()));
                                    registry.register(call).addListener(observerAdapter);
                                    final boolean handled;
                                    // Without an incoming-call listener nobody can answer, so the
                                    // call is rejected and messages buffered for it are dropped.
                                    if (listener == null) {
                                        handled = false;
                                    } else {
                                        listener.onIncomingCall(call);
                                        handled = true;
                                    }

                                    if (handled) {
                                        log.info("new incoming call handled OK");

                                        // The offer is handed to the call on the executor, after
                                        // it has been registered and announced. A session with the
                                        // incoming flag false is created first.
                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                call.createSession(false);
                                                call.onSignalingMessage(message);
                                            }
                                        });
                                    } else {
                                        log.error("preparing for incoming call failed");
                                        call.reject();
                                        pendingSignaling.read(new OrphanCandidateRemover(CallManager2.this, call.getId()));
                                    }
                                }

                                @Override
                                public void onFailure(@Nonnull Throwable t) {
                                    log.error("failed to create incoming call, ", t);
                                    pendingSignaling.read(new OrphanCandidateRemover(CallManager2.this, cid));
                                }
                            });
                        } else {
                            log.debug("opponent is blocked. Ignore call");
                            dropSessions(message, CallStatus.blocked);
                        }
                    }
                }
            }
        } else {
            // Non-offer messages only reach an existing call or future; they never create a call.
            @SuppressWarnings ("OptionalUsedAsFieldOrParameterType")
            final Optional<Either<WebRtcCall, CallFuture>> call = findCall(message.getCid());

            if (call.isPresent()) {
                final Either<WebRtcCall, CallFuture> holder = call.get();
                for (final WebRtcCall session : holder.left.asSet()) {
                    session.onSignalingMessage(message);
                }
                for (final CallFuture session : holder.right.asSet()) {
                    session.onSignalingMessage(message);
                }
            } else {
                // Messages that arrive before their offer has a call or future wait here until
                // flushPending replays them.
                log.info("orphan {} jingle message!", message.getActionType());
                pendingSignaling.read(new Function<Map<String, List<SignalingMessage>>, Void>() {
                    @Override
                    public Void apply(Map<String, List<SignalingMessage>> map) {
                        final String cid = message.getCid();
                        final List<SignalingMessage> list;

                        if (map.containsKey(cid)) {
                            // The newest orphan message goes last, after the older ones for
                            // the same cid. flushPending later replays the list in this
                            // oldest-first order.
                            list = ImmutableList.<SignalingMessage> builder().addAll(map.get(cid)).add(message).build();
                        } else {
                            list = ImmutableList.<SignalingMessage> builder().add(message).build();
                        }

                        map.put(cid, list);
                        return GeneralUtils.nullVoid;
                    }
                });
            }
        }
    }

    @Override
    public final void handleUpdate(Call sessionChanged) {
        final Call session = sessionChanged;
        final String callID = session.getId();
        final Call.State state = session.getState();
        log.info("call {} changed its state to {}", callID, state);

        switch (state) {
            case InCall:
            case CallFinished:
            case Reconnecting:
            case Connecting:
            default:
                break;
        }
    }

    @Override
    public final void onCallStarted(Call session) {
        final String callId = session.getId();
        // Every other tracked call is ended as busy, and only the call that started stays.
        // ObjectUtils.equals compares ids safely even when one is null.
        endCallsExcept(new Predicate<WebRtcCall>() {
            @Override
            public boolean apply(WebRtcCall call) {
                return ObjectUtils.equals(call.getId(), callId);
            }
        }, CallStatus.busy);
    }

    @Override
    public final void registerCall(Call call) {
        final CallRecordsHandler callRecordsHandler = signallingSender;
        final Optional<SessionReason> dropReason;
        if (call.isAnswered()) {
            dropReason = Optional.of(SessionReason.success);
        } else {
            dropReason = call.getDropReason();
        }
        if (dropReason.isPresent()) {
            callRecordsHandler.sendSignalingRequest(SignallingRequest.CallEnd, callRecordsHandler.createCallInfo(call), dropReason.get(), call.getStats());
        } else {
            CallRecordsHandler.log.error("No drop reason provided!");
        }
        super.registerCall(call);
        log.info("call removed. total calls: {}", registry.size());

        // Once no calls are registered and no futures remain, every buffered orphan message is
        // cleared.
        if (registry.isEmpty() && futureCalls.peers.snapshot.isEmpty()) {
            pendingSignaling.read(new Function<Map<String, List<SignalingMessage>>, Void>() {
                @Override
                public Void apply(Map<String, List<SignalingMessage>> map) {
                    log.info("orphan candidates were cleared");
                    map.clear();
                    return GeneralUtils.nullVoid;
                }
            });
        }
    }

    @Override
    public final Optional<CallController3.CallEventListener> getEventListener() {
        return callListener;
    }

    /**
     * Receives stanzas from JingleService. Each Jingle IQ is wrapped as a signaling message and,
     * if fresh on arrival, handled on the executor; notifications without a Jingle IQ are ignored.
     */
    public final class IncomingStanzaListener implements Observer {
        protected IncomingStanzaListener() {}

        @Override
        public final void handleUpdate(Object data) {
            // The data must be an IncomingPackageNotifier; any other type throws
            // ClassCastException.
            final RtcJingleManager.IncomingPackageNotifier packetHolder = (RtcJingleManager.IncomingPackageNotifier) data;

            for (final JingleIq incomingJingle : Optional.fromNullable(packetHolder.jingleIQ).asSet()) {
                final JingleSignalingMessage message = JingleSignalingMessage.fromJingle(incomingJingle);
                if (expiryFilter.isFresh(message)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleSignaling(message);
                        }
                    });
                } else {
                    log.error("jingle stanza was ignored due to expiration");
                }
            }
        }
    }

    /**
     * On any phone call change every tracked call ends with gone, since the always-false predicate
     * keeps none.
     */
    private final class AudioFocusLossListener implements PhoneStateMonitor.PstnCallListener {
        @Override
        public final void onPstnCallChanged() {
            endCallsExcept(Predicates.<WebRtcCall> alwaysFalse(), CallStatus.gone);
        }
    }

    /**
     * Passed to PeerRegistry.addPeer by createCall and handleSignaling; call builds a
     * CallController2 from the flags given here and parameters from createCallParameters.
     */
    final class CallCreator implements Callable<WebRtcCall> {
        /* CallID */
        private final String callId;
        /* Initiator flag */
        private final boolean outgoing;
        /* Is video provided */
        private final boolean video;
        /**
         * Selects Jingle rather than JSON as the preferred transport in the parameters.
         */
        private final boolean jingle;
        private final CallOpponent participant;

        public CallCreator(String cid, boolean outgoing, boolean video, boolean jingle, CallOpponent participant) {
            super();
            this.callId = cid;
            this.outgoing = outgoing;
            this.video = video;
            this.jingle = jingle;
            this.participant = participant;
        }

        @Override
        public final WebRtcCall call() {
            log.info("creating new call");
            log.info("going to create new WiperCall for callID {}", callId);
            final CallParameters parameters = createCallParameters(outgoing, video, jingle);

            // The call receives the callListener value current at creation; a later
            // setEventListener replaces the field but not the value this call holds.
            final WebRtcCall call =
                new CallController2(context, participant, callId, executor, sessionSupplier, parameters, callSessionFactory, callListener);
            log.info("call instance created for callID {}", callId);

            // another call that has not finished yet takes precedence
            if (CollectionUtils.firstMatch(calls, Predicates.not(byState(Call.State.CallFinished))) != null) {
                // A rejected call is still returned, so the success callbacks add it to calls like
                // any other.
                call.reject();
            }

            log.info("Created Call with callID: {}. Is microphone available? {}", call.getId(), call.isMicrophoneAvailable());

            final PhoneStateMonitor monitor = audioFocus;
            PhoneStateMonitor.log.debug("set audio focus");
            // A call gets connectivityError unless the audio manager exists, the phone has no
            // active call, and the audio focus request does not fail.
            if (!(monitor.canModifyAudioSettings() && !monitor.hasPstnCall
                && monitor.audioManager.requestAudioFocus(monitor.focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_FAILED)) {
                call.onEvent(CallStatus.connectivityError);
            }

            return call;
        }
    }

    /**
     * Sends Jingle messages over the XMPP connection of JingleService; other message types get a
     * failed future at once.
     */
    final class JingleSender extends JingleConnectionSyncAdapter {

        public JingleSender(Executor executor, SignalingMessageValidator expiryFilter) {
            super(executor, expiryFilter);
        }

        private ListenableFuture<Void> sendJingleStanza(final JingleIq jingle) {
            final Optional<String> jingleCid = Optional.fromNullable(jingle.cid);

            if (jingleCid.isPresent() && findCall(jingleCid.get()) != null) {
                try {
                    jingleSessionManager.jingleManager.connection.sendStanza(jingle);
                } catch (SmackException.NotConnectedException e) {
                    final SignalingMessage unsentMessage = JingleSignalingMessage.fromJingle(jingle);
                    // When XMPP is not connected the message goes to onMessageUnsent of the sync
                    // adapter.
                    onMessageUnsent(unsentMessage);
                }
            }
            // Success is reported whether or not the stanza left, and also when jingle.cid is
            // null.
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }

        @Override
        public final ListenableFuture<Void> sendMessage(SignalingMessage message) {
            // At most one pass: the body returns for a Jingle message, and any other type falls
            // through to the failure.
            for (final JingleSignalingMessage jingleMessage : OptionalUtils.keepNullableType(message, JingleSignalingMessage.class).asSet()) {
                return sendJingleStanza(jingleMessage.jingle);
            }
            return Futures.immediateFailedFuture(new IllegalStateException("non-jingle signaling message"));
        }
    }

    /**
     * Sends messages that are SignallingRequest requests through the API connection; the response
     * is discarded and only success or failure is kept.
     */
    final class JsonSender extends JingleConnectionSyncAdapter {
        public JsonSender(Executor executor, SignalingMessageValidator expiryFilter) {
            super(executor, expiryFilter);
        }

        @Override
        public final ListenableFuture<Void> sendMessage(final SignalingMessage message) {
            final Optional<SignallingRequest.Request> jsonRequest = OptionalUtils.keepNullableType(message, SignallingRequest.Request.class);
            if (jsonRequest.isPresent()) {
                final SignallingRequest.Request request = jsonRequest.get();
                log.info("sending unsent signaling message {}", message.getActionType());
                return Futures.transform(connection.executeRequest(request), new Function<Object, Void>() {
                    @Override
                    public Void apply(@Nonnull Object response) {
                        return GeneralUtils.nullVoid;
                    }
                });
            } else {
                return Futures.immediateFailedFuture(new IllegalStateException("non-json signaling message"));
            }
        }
    }

    /**
     * Each connectivity update that ends connected makes the JSON sender sync; the update value is
     * cast to ConnectivityState.
     */
    private final class ReconnectListener implements Observer {
        @Override
        public final void handleUpdate(Object oldValue) {
            if (((ConnectivityState) oldValue).isConnected()) {
                jsonSender.sync();
            }
        }
    }

    /**
     * apply admits six session and transport event types, and onEvent handles those events that
     * are also SignalingMessageBase. Unlike IncomingStanzaListener, freshness is checked on the
     * executor just before handling, and stale events are dropped without a log.
     */
    public final class SignalingEventListener implements EventListener {
        private final Set<Event.Type> eventTypes = ImmutableSet.of(Event.Type.SessionInitiate, Event.Type.SessionAccept, Event.Type.SessionTerminate,
            Event.Type.TransportInfo, Event.Type.SessionInfo, Event.Type.ContentModify);

        @Override
        public final void onEvent(Object data) {
            for (final SignalingMessageBase message : OptionalUtils.keepNullableType((Event) data, SignalingMessageBase.class).asSet()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (expiryFilter.isFresh(message)) {
                            handleSignaling(message);
                        }
                    }
                });
            }
        }

        @Override
        public final boolean apply(Object input) {
            final Event event = (Event) input;
            return eventTypes.contains(event.getType());
        }
    }
}
