/*
 * Tracks WebRTC calls for the client and ties them to one Jingle calling service. Outgoing calls
 * enter through startOutgoingCall, which builds a call, feeds ICE servers to the service and
 * starts signalling once the peer's full JID future resolves. Incoming calls arrive as service
 * state changes and are built and handed to onIncomingCall. All calls share callsList, which state
 * changes, the connection-closed listener and call-finished listeners prune, and which is searched
 * by destination JID to route state and quality updates to the matching call.
 */
package com.ralvera.calls.callingService;

import android.content.Context;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.calls.AbstractCalls;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Person;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.presence.InstancePresenceStorage;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.utils.CodeStyle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRtcCallsController extends AbstractCalls {

    private static final Logger log = LoggerFactory.getLogger(WebRtcCallsController.class);

    private final WiperClientContext wiperContext;

    /**
     * One service instance is shared by every call this controller builds, and its listener drives
     * all call bookkeeping here.
     */
    private final JingleCallingService callingService;
    /**
     * An outgoing call has a null destination JID until its JID future resolves, so JID lookups
     * from the service cannot find it before then.
     */
    private final List<WebRtcCall> callsList;

    public WebRtcCallsController(WiperClientContext wiperContext, Context appContext,
                                 final ContactsController contactsController,
                                 AccountStorage accountStorage,  InstancePresenceStorage presenceStorage) {
        super(wiperContext, contactsController, accountStorage, presenceStorage);

        this.wiperContext = wiperContext;

        callingService = new JingleCallingService(appContext, wiperContext);
        callingService.addJingleCallingServiceListener(new CallingServiceListener());

        callsList = new ArrayList<>();

        // After the connection is lost, drop every call that is not already in progress
        wiperContext.getXmppConnection().addBackendListener(new XmppConnection.BackendListener() {
            @Override
            public void onConnectionEstablished(Connection backend) {
                CodeStyle.noop();
            }

            @Override
            public void onConnectionClosed(Connection backend) {
                // The predicate names the calls to keep, so only calls already in the InCall state
                // survive a closed connection.
                dropAllCallsBut(new Predicate<WebRtcCall>() {
                    @Override
                    public boolean apply(WebRtcCall input) {
                        return input.getState() == Call.State.InCall;
                    }
                });
            }
        });
    }

    /**
     * STUN servers are set with empty credentials, while every TURN server gets the same username
     * and password pair built from the current auth token; this runs before each new call is
     * added.
     */
    private void provideIceServers() {
        Collection<URI> stunServers = wiperContext.getServerInfo().getStunServers();
        Collection<URI> turnServers = wiperContext.getServerInfo().getTurnServers();
        String[] turnCreds = prepareTurnAuthorizationCredentials();

        for (URI uri : stunServers) {
            String uriStr = uri.toString();
            callingService.setIceServer(uriStr, "", "");
        }

        for (URI uri : turnServers) {
            String uriStr = uri.toString();
            callingService.setIceServer(uriStr, turnCreds[0], turnCreds[1]);
        }
    }

    /**
     * Linear scan that returns the first call whose destination JID equals the argument, or null
     * if none does.
     */
    private WebRtcCall getCallByJid(String jid) {
        for (WebRtcCall call : callsList) {
            if (ObjectUtils.equals(call.getDestinationJID(), jid)) return call;
        }
        return null;
    }

    /**
     * A non-empty jid keeps only the calls to that peer; a null or empty jid drops every call and
     * empties the list.
     */
    private void dropAllOtherCalls(String jid) {
        if (StringUtils.isNotEmpty(jid)) {
            dropAllCallsButWith(jid);
        } else {
            // Walking a copy keeps the loop valid even if drop() leads to changes in callsList.
            for (WebRtcCall otherCall : new ArrayList<>(callsList)) {
                otherCall.drop();
            }
            callsList.clear();
        }
    }

    private void dropAllCallsButWith(final String jid) {
        dropAllCallsBut(new Predicate<WebRtcCall>() {
            @Override
            public boolean apply(WebRtcCall call) {
                String destinationJID = call.getDestinationJID();
                // ObjectUtils.equals is null-safe, so calls whose JID is still unset never match a
                // non-null jid.
                return ObjectUtils.equals(destinationJID, jid);
            }
        });
    }

    /**
     * The loop walks a copy of the list, so calls can leave callsList while it is walked
     * without a ConcurrentModificationException.
     */
    private void dropAllCallsBut(Predicate<WebRtcCall> callPredicate) {
        for (Iterator<WebRtcCall> callsIterator = new ArrayList<>(callsList).iterator(); callsIterator.hasNext();) {
            WebRtcCall otherCall = callsIterator.next();

            // A true predicate means keep, so only the rejected calls are dropped and removed.
            if (callPredicate.apply(otherCall)) continue;

            otherCall.drop();
            callsList.remove(otherCall);
        }
    }

    private void triggerIncomingCallReaction(String peerJid) {
        // The peer JID is stored as the destination at once, so later state and quality updates
        // for this peer find the call.
        final WebRtcCall newCall = createCall(true, createCallOpponent(peerJid), peerJid);

        provideIceServers();

        // The call is listed before onIncomingCall runs, so it can be found by state updates that
        // follow.
        callsList.add(newCall);

        // This listener removes the call from the list when it finishes and then unregisters
        // itself.
        newCall.addListener(new Call.Listener() {
            @Override
            public void onCallFinished(Call call) {
                callsList.remove(call);
                call.removeListener(this);
            }

            @Override
            public void onCallEstablished(Call call) {
                CodeStyle.noop(call);
            }

            @Override
            public void handleUpdate(Call updatedObject) {
                CodeStyle.noop();
            }
        });

        // When onIncomingCall returns false, nothing is set to handle incoming calls, and the
        // service rejects the call with Reason.GONE.
        boolean ok = onIncomingCall(newCall);
        if (!ok) {
            log.error("no reaction on incoming calls provided");
            callingService.rejectCall(peerJid, Reason.GONE);
        }
    }

    // TURN username is the signed auth token data; the password is a fixed placeholder
    private String[] prepareTurnAuthorizationCredentials() {
        String randomSalt = wiperContext.getWiperApiConnection().getAuthToken().getUnSsData();
        String randomSaltSignature = wiperContext.getWiperApiConnection().getAuthToken().getUnSsSign();
        // The username joins the token data and its signature with "=", e.g. data "abc" and
        // signature "xyz" give "abc=xyz".
        String username = randomSalt + "=" + randomSaltSignature;

        String password = "0";

        return new String[]{ username, password };
    }

    /**
     * Outgoing calls use this overload because their peer JID is only known once the JID future
     * resolves.
     */
    private WebRtcCall createCall(boolean incoming, Person with) {
        return createCall(incoming, with, null);
    }

    private WebRtcCall createCall(boolean incoming, Person with, String jid) {
        return WebRtcCall.builder()
                .setIncoming(incoming)
                .setOpponent(with)
                .setDestinationJID(jid)
                .setCallingService(callingService)
                .setContext(wiperContext)
                .build();
    }

    @Override
    protected Call startOutgoingCall(Person person, ListenableFuture<String> fullJID){
        final WebRtcCall newCall = createCall(false, person);

        provideIceServers();

        callsList.add(newCall);

        // The JID is set on the call later, in StartingCallHandler.onSuccess.
        startCall(newCall, fullJID);

        return newCall;
    }

    public StartingCallHandler startCall(WebRtcCall webRtcCall, ListenableFuture<String> fullJID) {
        // The handler is added as a call listener before the future callback, so a call that
        // finishes before its JID arrives is marked finished and signalling is skipped.
        StartingCallHandler startingCallHandler = new StartingCallHandler(webRtcCall);
        webRtcCall.addListener(startingCallHandler);
        Futures.addCallback(fullJID, startingCallHandler);
        return startingCallHandler;
    }

    private class CallingServiceListener implements JingleCallingServiceListener {
        @Override
        public void onCallingStateChanged(CallingState newState, String peerJid) {
            // idle and ready drop every call, incoming builds a new call, and inCall drops all
            // calls except the one to peerJid.
            switch (newState) {
                case idle:
                    dropAllOtherCalls(null);
                    break;

                case ready:
                    dropAllOtherCalls(null);
                    break;

                case incoming:
                    triggerIncomingCallReaction(peerJid);
                    break;

                case inCall:
                    dropAllOtherCalls(peerJid);
                    break;

                default:
                    break;
            }

            // After the list bookkeeping, the new state is forwarded to the call with this peer
            // JID, if one is still listed.
            WebRtcCall call = getCall(peerJid);
            if (call == null) log.error("can't find a call for peerJid {}", peerJid);
            else {
                call.updateCallingState(newState);
            }
        }

        @Override
        public void onCallQualityChanged(Call.Quality newQuality, String peerJid) {
            WebRtcCall call = getCall(peerJid);
            if (call == null) log.error("can't find a call for peerJid {}", peerJid);
            else {
                call.setQuality(newQuality);
            }
        }

        /**
         * A null or empty peerJid yields null without scanning the list.
         */
        private WebRtcCall getCall(String peerJid){
            return StringUtils.isNotEmpty(peerJid)? getCallByJid(peerJid) : null;
        }
    }

    /**
     * Links the resolution of the peer's JID to the call's lifecycle; the callFinished flag is
     * atomic because the future callback and call events may arrive on different threads.
     */
    private class StartingCallHandler implements FutureCallback<String>, Call.Listener {
        private final AtomicBoolean callFinished = new AtomicBoolean(false);
        private final WebRtcCall handledCall;

        public StartingCallHandler(WebRtcCall handledCall) {
            this.handledCall = handledCall;
        }

        @Override
        public void onSuccess(String result) {
            // Signalling starts only for a call not yet finished; if the service refuses to start
            // it, the call is finished at once.
            if (!callFinished.get()) {
                handledCall.setDestinationJID(result);
                if (!callingService.startCall(result)) {
                    handledCall.callFinished();
                }
            }
            // The handler unregisters in every path, so it acts at most once per call.
            handledCall.removeListener(this);
        }

        @Override
        public void onFailure(Throwable t) {
            if (!callFinished.get()) {
                // When resolving the peer JID fails, a busy tone is played before the call is
                // finished.
                callingService.playBusyTone();
                handledCall.callFinished();
            }
            handledCall.removeListener(this);
        }

        @Override
        public void onCallFinished(Call call) {
            // Marks the call as finished so a JID that resolves later does not start signalling.
            callFinished.set(true);
            handledCall.removeListener(this);
        }

        @Override
        public void onCallEstablished(Call call) {
            CodeStyle.noop(call);
        }

        @Override
        public void handleUpdate(Call updatedObject) {
            CodeStyle.noop(updatedObject);
        }
    }
}
