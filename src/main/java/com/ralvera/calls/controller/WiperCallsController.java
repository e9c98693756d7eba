/*
 * Keeps the set of Jingle-signalled calls. It creates WiperReconnectingCall objects for outgoing
 * calls and for incoming SESSION_INITIATE packets, routes SESSION_ACCEPT and SESSION_TERMINATE to
 * the call with the matching call ID, and reports call ends through CallRecordsHandler. Packets
 * arrive through IncomingMessageObserver, which is handed to JingleConnectionController at
 * construction. The controller listens to every call it creates. When one reaches InCall all the
 * others are dropped, and when one finishes it is taken out of callsList and audio focus is
 * released once the list is empty. callsList is swapped for a new immutable copy on each change,
 * so an iteration never sees a change in progress.
 */
package com.ralvera.calls.controller;

import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.calls.call.WiperCall;
import com.ralvera.calls.call.WiperReconnectingCall;
import com.ralvera.calls.jingle.JingleConnectionController;
import com.ralvera.calls.jingle.RtcJingle;
import com.ralvera.calls.jingle.RtcJingleManager;
import com.ralvera.calls.jingle.RtcJingleSession;
import com.ralvera.calls.webrtc.WebRtcSupplier;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountController;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.calls.AbstractCalls;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.DropReason;
import com.ralvera.client.calls.Person;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.presence.InstancePresenceStorage;
import com.ralvera.core.struct.CallInfo;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.FluentPredicate;
import com.ralvera.utils.observers.Observer;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleActionEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the AbstractCalls hooks startOutgoingCall and removeCall, and receives state updates
 * from each call it creates as its Call.Listener.
 */
public class WiperCallsController extends AbstractCalls implements Call.Listener {

    private static final Logger log = LoggerFactory.getLogger(WiperCallsController.class);

    /**
     * Initialised with the field so that it exists before the constructor passes it to
     * JingleConnectionController.
     */
    private final IncomingMessageObserver incomingMessageObserver = new IncomingMessageObserver();

    /**
     * Contains references to the instances of the calls. Replaced with a new immutable copy on every change.
     */
    private List<WiperCall> callsList = ImmutableList.of();
    private final MyAccount myAccount;

    private final IceServersProvider iceServersProvider;
    private final Context applicationContext;
    private final WebRtcSupplier webRtcSupplier;
    
    /** Helper that sets/unsets audio focus */
    private final AudioFocusHelper audioFocusHelper;
    private final CallRecordsHandler callRecordsProvider;
    private final JingleConnectionController jingleConnectionController;


    public WiperCallsController(
    		WiperClientContext context,
            Context appContext,
            ContactsController contactsController,
            AccountController accountController,
            InstancePresenceStorage presenceStorage,
            WebRtcSupplier webRtcSupplier) {
    	
        super(context, contactsController, accountController.getAccountStorage(), presenceStorage);

        this.myAccount = accountController.getMyAccount();
        this.iceServersProvider = new IceServersProvider(context);
        this.applicationContext = appContext;
        this.webRtcSupplier = webRtcSupplier;
        // The shared supplier gets the application context before any call is created with it.
        this.webRtcSupplier.setContext(applicationContext);
        
        this.audioFocusHelper = new AudioFocusHelper(appContext);
        this.callRecordsProvider = new CallRecordsHandler(context.getXmppConnection());
        this.jingleConnectionController = new JingleConnectionController(
        		context.getXmppConnection(), 
        		incomingMessageObserver);
    }


    // ====================================================================================================

    @Override
    public Call startCall(Contact contact) {
        Call call = super.startCall(contact);

        callRecordsProvider.sendCallStarted(prepareCallInfo(call));

        log.info("new call created. total calls: {}", getActiveCalls().size());

        return call;
    }
    
    @Override
    protected void removeCall(Call call) {
        // The end record is sent before the superclass removes the call; CallRecordsHandler sends
        // nothing when getDropReason() is absent.
        callRecordsProvider.sendCallEnded(
            prepareCallInfo(call), call.getDropReason(), call.getCallReportXML());

        super.removeCall(call);

        log.info("call removed. total calls: {}", getActiveCalls().size());
    }

    /**
     * Both outgoing and incoming calls go through here. The initiator flag chooses startNewCall or
     * listenNewCall(false), ICE servers are added after that, and only then is the controller
     * subscribed and the call appended. The call is therefore in callsList before any audio-focus
     * check made by the callers.
     */
    private WiperCall createCall(UUID callID, boolean initiator, Person opponent) {
        WiperCall newCall = new WiperReconnectingCall(
            applicationContext,
            getContext().getBackgroundExecutor(),
            webRtcSupplier,
            callID,
            opponent,
            jingleConnectionController);

        if (initiator)
            newCall.startNewCall();
        else
            newCall.listenNewCall(false);

        iceServersProvider.provideIceServers(newCall);

        newCall.addListener(this);
        // Copy-on-write append: the builder copies the old snapshot plus the new call into a fresh
        // immutable list.
        callsList = ImmutableList.<WiperCall>builder().addAll(callsList).add(newCall).build();
        log.debug("createdCall: newCall sid: {}", newCall.getSid().or(""));
        return newCall;
    }

    /**
     * Initiator and responder follow the call's direction. For an incoming call from opponent A,
     * the initiator is A's bare JID and the responder is this account's JID; for an outgoing call
     * they are swapped. The call UUID becomes the cid string.
     */
    private CallInfo prepareCallInfo(Call call) {
        String opponentJid = call.getOpponent().getBareJID();
        CallInfo callInfo = new CallInfo();
        callInfo.setCid(call.getCallID().toString());

        if (call.isIncoming()) {
            callInfo.setInitiator(opponentJid);
            callInfo.setResponder(myAccount.getJID());
        } else {
            callInfo.setInitiator(myAccount.getJID());
            callInfo.setResponder(opponentJid);
        }

        return callInfo;
    }
    
    private WiperCall getCallWithID(UUID callId) {
        // Returns null, not an exception, when no call has this ID.
        return Iterables.find(callsList, HasCallID.of(callId), null);
    }
    
    /**
     * True when some call in the list has a different call ID, is not CallFinished and has a
     * different opponent JID. For example, if an InCall call with opponent A exists and a new ID
     * arrives from B, the result is true; a request from A, or a call that is already finished,
     * does not count.
     */
    private boolean is2ndCall(UUID newCallID, String opponentJID) {
        Predicate<WiperCall> predicate = Predicates.or(
            HasCallID.of(newCallID), HasState.of(Call.State.CallFinished), HasJID.of(opponentJID));

        return Iterables.find(callsList, Predicates.not(predicate), null) != null;
    }

    /**
     * Matches a call with this opponent JID unless it both has the excluded ID and is InCall. A
     * call with the same ID in any other state still matches. If excludedCallIID is null,
     * HasCallID matches nothing, so every call with that opponent matches.
     */
    private WiperCall findCallByOpponentJID(String opponentJID, UUID excludedCallIID) {
        return Iterables.find(callsList,
            FluentPredicate.from(HasJID.of(opponentJID))
                .and(FluentPredicate.from(HasCallID.of(excludedCallIID)).and(HasState.of(Call.State.InCall)).negated()),
            null);
    }
    
    /**
     * A request without a call ID gets a fresh ID from newCallUUID, so it can never match an
     * existing call.
     */
    private UUID getCallID(UUID callID) {
        return callID == null ? newCallUUID() : callID;
    }

    /**
     * An incoming request for an already known call ID: the call is reconnecting
     */
    private void initiateReconnect(WiperCall call, RtcJingle callRequest) {
        log.debug("existing call - reconnecting");

        // The call is already in callsList with the controller listening, so unlike a new incoming
        // call there is no listener registration and no audio-focus request. It is put back into
        // listening mode with the reconnect flag, given ICE servers again, and then given the
        // offer.
        call.listenNewCall(true);
        iceServersProvider.provideIceServers(call);
        call.receiveRemoteOffer(callRequest);
    }

    /**
     * Looks for a call with the same opponent that is not an established call with the request's call ID and,
     * if there is one, breaks the tie between the two sessions by their sids.
     * @param callRequest the incoming call request
     * @return true if the existing call wins and the incoming one is to be dropped, false otherwise
     * (an existing call, if any, is then dropped)
     */
    private boolean droppedIncomingCallForTieBreaking(RtcJingle callRequest) {
        WiperCall existingCall = findCallByOpponentJID(callRequest.getFrom(), callRequest.getCid());
        if (existingCall == null) {
            // no conflicting session, no need in tie breaking procedure
            return false;
        }

        // A call with no sid yet compares as the empty string.
        String existingSid = existingCall.getSid().or("");
        String incomingSid = callRequest.getSid();

        // The existing session wins only if its sid is non-empty and sorts before the incoming one
        // by String.compareTo. With existing "a1" and incoming "b2" the result is true and the
        // request is ignored. With equal sids, or an empty existing sid, the existing call is
        // dropped instead.
        log.debug("tie breaking: existingSid: {}, incomingSid: {}", existingSid, incomingSid);
        // the session with the lesser non-empty sid wins
        if (existingSid.compareTo(incomingSid) < 0 && !existingSid.isEmpty()) {
            // new session has newer sid so existing call wins - reject
            log.debug("tie breaking, new call has newer sid, remote will drop the call, winning session: {}",
                existingSid);

            // No reply is sent for the rejected request; processIncomingCall simply returns.
            return true;
        } else {
            // new call wins - drop existing
            log.debug("tie breaking, new call has older sid, dropping existing call, winning session: {}",
                incomingSid);
            // The losing existing call is dropped as BUSY, and returning false lets the incoming
            // request go on.
            existingCall.drop(DropReason.BUSY);
            return false;
        }
    }

    private void processIncomingCall(RtcJingle callRequest) {
        // Tie-breaking runs before the ID lookup, so it may drop a call before the request is
        // treated as new or as a reconnect.
        if (droppedIncomingCallForTieBreaking(callRequest)) {
            log.error("incoming call dropped due to tie breaking");
            return;
        }

        UUID callID = getCallID(callRequest.getCid());

        // An ID that is already known means a reconnect of that call; an unknown ID means a new
        // call.
        WiperCall call = getCallWithID(callID);
        if (call == null) {
            log.debug("call null, handle new incoming...");
            handleNewIncomingCall(callID, callRequest);
        } else {
            log.debug("call not null, initiateReconnect");
            initiateReconnect(call, callRequest);
        }
    }
    
    

    private void handleNewIncomingCall(UUID callID, RtcJingle callRequest) {
        log.debug("new incoming call");
        if (is2ndCall(callID, callRequest.getFrom())) {
            // but we already have existing one
            log.warn("alternative incoming call while already having one, dropping incoming");
            // A busy reply is sent straight over Jingle without creating a WiperCall, so the
            // existing call is left untouched.
            dropJingleCall(callRequest, DropReason.BUSY);
        } else {
            WiperCall call = createCall(callID, false, createCallOpponent(callRequest.getFrom()));
            // Short-circuit: canHandleIncomingCall is not consulted once audio focus fails.
            // Because the call is already listed and listened to, it is rejected rather than
            // discarded.
            if (!audioFocusHelper.setAudioFocus() || !canHandleIncomingCall(call)) {
                log.error("tie, preparing for incoming call failed");
                call.reject();
            } else {
                log.debug("tie, new incoming call handled OK");
                call.receiveRemoteOffer(callRequest);
            }
        }
    }

    /**
     * Builds a session for the request only to terminate it with the reason. A null session sends
     * nothing, and an XMPPException is logged and not rethrown.
     */
    private void dropJingleCall(RtcJingle rtcJingle, DropReason dropReason) {
        try {
            RtcJingleSession rtcJingleSession = getJingleConnectionController().getJingleManager()
                .createIncomingJingleSession(rtcJingle);
            if (rtcJingleSession != null) {
                rtcJingleSession.terminate(dropReason);
            }
        } catch (XMPPException e) {
            log.error("failed to create jingle session", e);
        }
    }

    /**
     * Matching is by call ID only; accept and terminate packets for unknown IDs are ignored by
     * their callers.
     */
    private WiperCall findCallForMessage(RtcJingle message) {
        return getCallWithID(message.getCid());
    }
    
    private void receiveRemoteAccept(RtcJingle remoteAccept) {
        WiperCall currentCall = findCallForMessage(remoteAccept);
        if (currentCall != null) {
            currentCall.receiveRemoteAnswer(remoteAccept);
        }
    }

    private void dropCallByRemote(RtcJingle dropMessage) {
        WiperCall call = findCallForMessage(dropMessage);
        if (call != null) {
            call.remoteDrop(dropMessage);
        }
    }

    private void dropAllCallsButWithID(final UUID callId) {
        dropAllCallsBut(new Predicate<WiperCall>() {
            @Override
            public boolean apply(WiperCall input) {
                // ObjectUtils.equals is null-safe, so a null callId keeps only calls whose ID is
                // null.
                return ObjectUtils.equals(input.getCallID(), callId);
            }
        });
    }

    /**
     * Works on a mutable copy. Each call that fails the predicate is dropped, unsubscribed and
     * removed from the copy, and callsList is replaced once after the loop. Audio focus stays held
     * here, unlike in removeFromCalls.
     */
    private void dropAllCallsBut(Predicate<WiperCall> callPredicate) {
        List<WiperCall> callsListLocal = Lists.newArrayList(callsList);
        Iterator<WiperCall> callsIterator = callsListLocal.iterator();
        while(callsIterator.hasNext()) {
            WiperCall call = callsIterator.next();
            if (!callPredicate.apply(call)) {
                call.drop();
                call.removeListener(this);
                callsIterator.remove();
            }
        }
        callsList = ImmutableList.copyOf(callsListLocal);
    }
    
    private void removeFromCalls(UUID callId) {
        List<WiperCall> callsListLocal = Lists.newArrayList(callsList);
        WiperCall call = getCallWithID(callId);
        if (call != null) {
            call.removeListener(this);
            callsListLocal.remove(call);
        }
        // Focus is released whenever the resulting list is empty, even if the ID was not found.
        if (callsListLocal.isEmpty()) {
            audioFocusHelper.releaseAudioFocus();
        }
        callsList = ImmutableList.copyOf(callsListLocal);
    }
    

    // Overrides -------------------------------------------------------------------------------------------------

    @Override
    protected Call startOutgoingCall(UUID callID, Person person, ListenableFuture<String> fullJID) {
        log.info("new outgoing call");
        WiperCall newCall = createCall(callID, true, person);
        watchForJid(newCall, fullJID);

        // If focus is refused, the call is dropped with CONNECTIVITY_ERROR but is still listed and
        // returned to the caller.
        if (!audioFocusHelper.setAudioFocus()) {
            newCall.drop(DropReason.CONNECTIVITY_ERROR);
        }

        return newCall;
    }

    protected void processIncomingMessage(RtcJingle newMessage) {
        JingleActionEnum action = newMessage.getAction();
        log.info("incoming jingle message {}", action);
        // Only initiate, accept and terminate are handled; any other action is just logged.
        switch (action) {
            case SESSION_INITIATE:
                processIncomingCall(newMessage);
                break;
            case SESSION_ACCEPT:
                receiveRemoteAccept(newMessage);
                break;
            case SESSION_TERMINATE:
                dropCallByRemote(newMessage);
                break;
            default:
                log.warn("undefined incoming jingle packet: {}", action.toString());
        }
    }

    private void watchForJid(final WiperCall call, ListenableFuture<String> fullJID) {
        Futures.addCallback(fullJID, new FutureCallback<String>() {
            @Override
            public void onSuccess(String jid) {
                call.setOpponentJID(jid);
            }

            @Override
            public void onFailure(Throwable throwable) {
                log.error("Failed to get full JID ", throwable);
                // A call that has already finished is not dropped a second time and gets no busy
                // tone.
                if(!Call.State.CallFinished.equals(call.getState())) {
                    call.playBusyTone();
                    call.drop();
                }
            }
        });
    }

    @Override
    public void handleUpdate(Call updatedObject) {
        UUID callId = updatedObject.getCallID();
        Call.State callState = updatedObject.getState();
        log.info("call {} changed its state to {}", callId, callState);
        // Only InCall and CallFinished trigger work: InCall keeps a single active call by dropping
        // all others, and CallFinished removes the call.
        switch (callState) {
        case InCall:
            // One call is active at a time; drop all other calls.
            dropAllCallsButWithID(callId);
            break;
        case CallFinished:
            removeFromCalls(callId);
            break;
        default:
            CodeStyle.noop();
            break;
        }
    }

    @Override
    public void onCallFinished(Call call) {
        CodeStyle.noop(call);
    }

    @Override
    public void onCallEstablished(Call call) {
        CodeStyle.noop(call);
    }


    // Getters/setters -------------------------------------------------------------------------------------------

    protected AudioFocusHelper getAudioFocusHelper() {
        return audioFocusHelper;
    }

    /**
     * Returns the current immutable snapshot; later changes replace the field and leave this list
     * as it was.
     */
    protected List<WiperCall> getCallsList() {
        return callsList;
    }

    protected IceServersProvider getIceServersProvider() {
        return iceServersProvider;
    }

    protected IncomingMessageObserver getIncomingMessageObserver() {
        return incomingMessageObserver;
    }

    protected JingleConnectionController getJingleConnectionController() {
        return jingleConnectionController;
    }

    protected MyAccount getMyAccount() {
        return myAccount;
    }


    // Nested classes --------------------------------------------------------------------------------------------

    @SuppressWarnings("UnusedDeclaration")
    private static class HasCallID implements Predicate<WiperCall> {
        private final UUID callID;

        public static HasCallID of(UUID callID) {
            return new HasCallID(callID);
        }

        @Override
        public boolean apply(WiperCall input) {
            // Calls equals on the call's ID, so a null callID matches nothing.
            return input.getCallID().equals(callID);
        }

        private HasCallID(UUID callID) {
            this.callID = callID;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class HasState implements Predicate<WiperCall> {
        private final Call.State state;

        public static HasState of(Call.State state) {
            return new HasState(state);
        }

        @Override
	    @SuppressWarnings("all")
        public boolean apply(WiperCall input) {
            return input.getState().equals(state);
        }

        private HasState(Call.State state) {
            this.state = state;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class HasJID implements Predicate<WiperCall> {
        private final String opponentJID;

        public static HasJID of(String opponentJID) {
            return new HasJID(opponentJID);
        }

        @Override
	    @SuppressWarnings("all")
        public boolean apply(WiperCall input) {
            // A null call never matches; otherwise the JIDs must be equal as exact, case-sensitive
            // strings.
            return input != null && opponentJID.equals(input.getOpponentJID());
        }

        private HasJID(String opponentJID) {
            this.opponentJID = opponentJID;
        }
    }
    

    /**
     * A non-static inner class, so it can call the controller's processIncomingMessage;
     * notifications without a Jingle IQ are ignored.
     */
    private class IncomingMessageObserver implements Observer<RtcJingleManager.IncomingPackageNotifier> {
		@Override
		public void handleUpdate(RtcJingleManager.IncomingPackageNotifier updatedObject) {
			if (updatedObject.getJingleIQ() != null) {
				processIncomingMessage(updatedObject.getJingleIQ());
			}
		}    	
    }
}
