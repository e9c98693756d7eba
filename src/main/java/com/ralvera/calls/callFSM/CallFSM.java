/*
 * Builds and starts a hierarchical state machine for one call session, using the squirrel
 * foundation library. create declares the states and the events that move between them, attaches
 * to several transitions an action that calls into the supplied CallCallbacks, and starts the
 * machine in Idle. An outgoing call runs Idle, CreatingPeerConnection, ConnectingOutgoing
 * (PreparingOffer, then WaitForRemoteAnswer), Negotiating and Connected; an incoming one swaps the
 * middle for ConnectingIncoming (PreparingAnswer, then WaitForUserAccept). A TransitionListener
 * adds callbacks keyed only on the state a transition ends in, for Connected, Reconnecting and
 * Dropping. Callers drive the machine by firing CallEvents with a CallContext that some actions
 * read.
 */
package com.ralvera.calls.callFSM;

import com.ralvera.CallCallbacks;
import com.ralvera.CallContext;
import com.ralvera.FsmAction;
import com.ralvera.GeneralUtils;
import com.ralvera.StateTrackingMachine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.HistoryType;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

public class CallFSM extends StateTrackingMachine<CallFSM, CallFSM.CallState, CallFSM.CallEvent, CallContext> {
    private final static Logger LOG = LoggerFactory.getLogger(CallFSM.class);

    public static enum CallState {
        Idle,                   // Initial state
        CreatingPeerConnection, // Waiting for a PeerConnection to be created (before offer creation)
        ConnectingOutgoing,     // Outgoing connection
        PreparingOffer,         // Waiting for creating an offer
        WaitForRemoteAnswer,    // Waiting for remote side to give us an SDP answer

        ConnectingIncoming,     // Incoming connection
        PreparingAnswer,        // Waiting for creating an answer
        WaitForUserAccept,      // Waiting for user to reply on an incoming call dialog

        Negotiating,    // Media negotiation once the call has been answered or accepted
        Reconnecting,   // Connection lost, returning to Connected state if reconnected
        Connected,      // In-call state
        Dropping        // Call is ended by any side. Lets the transition listener see the end of a call
    }

    public static enum CallEvent {
        CreatePeerConnection,
        StartOutgoingCall,          // Initial action from local side
        OfferPrepared,              // Local offer has been created

        RemoteAnswerReceived,       // If remote Side sent us an SDP answer
        ConnectionEstablished,      // Connection is up

        RemoteOfferReceived,        // If remote side has initiated a call and sent us an SDP offer
        AnswerPrepared,             // Local answer has been created
        IncomingCallAccepted,       // User has accepted the call triggering this state

        Disconnected,               // Connection was lost

        CallDropped                 // On call stop for any reason by any side
    }

    public static CallFSM create(final CallCallbacks callbacks) {
        // The extra CallCallbacks.class lists the constructor argument type, so newStateMachine
        // below can pass callbacks to the CallFSM constructor.
        final StateMachineBuilder<CallFSM, CallState, CallEvent, CallContext> builder = StateMachineBuilderFactory.create(
                CallFSM.class, CallState.class, CallEvent.class, CallContext.class,
                CallCallbacks.class);

        // Nested states of the outgoing and incoming connection phases
        builder.defineSequentialStatesOn(CallState.ConnectingOutgoing, HistoryType.NONE,
                CallState.PreparingOffer, CallState.WaitForRemoteAnswer);
        // For both nested groups the first listed child is the initial one, so entering
        // ConnectingOutgoing lands in PreparingOffer and ConnectingIncoming in PreparingAnswer;
        // HistoryType.NONE makes every re-entry start there again rather than at the last child
        // visited.
        builder.defineSequentialStatesOn(CallState.ConnectingIncoming, HistoryType.NONE,
                CallState.PreparingAnswer, CallState.WaitForUserAccept);

        // Actions run while the transition is taking place; the listener's callbacks run after it
        // completes.
        builder.externalTransition()
                .from(CallState.Idle)
                .to(CallState.CreatingPeerConnection)
                .on(CallEvent.CreatePeerConnection)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    public void execute(CallState aFrom, CallState aTo, CallEvent aEvent, CallContext aContext, CallFSM aStateMachine) {
                        callbacks.onSessionStart();
                    }
                }));

        builder.externalTransition()
                .from(CallState.CreatingPeerConnection)
                .to(CallState.ConnectingOutgoing)
                .on(CallEvent.StartOutgoingCall)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    public void execute(CallState aFrom, CallState aTo, CallEvent aEvent, CallContext aContext, CallFSM aStateMachine) {
                        callbacks.createOffer();
                    }
                }));

        builder.externalTransition()
                .from(CallState.CreatingPeerConnection)
                .to(CallState.ConnectingIncoming)
                .on(CallEvent.RemoteOfferReceived)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    public void execute(CallState aFrom, CallState aTo, CallEvent aEvent, CallContext aContext, CallFSM aStateMachine) {
                        // pendingRequest is read from the CallContext fired with
                        // RemoteOfferReceived, so that event must carry it.
                        callbacks.onIncomingOffer(aContext.pendingRequest);
                    }
                }));

        // Declared between the nested states, so it only applies while in PreparingOffer;
        // OfferPrepared in any other state has no transition here.
        builder.externalTransition()
                .from(CallState.PreparingOffer)
                .to(CallState.WaitForRemoteAnswer)
                .on(CallEvent.OfferPrepared)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    public void execute(CallState aFrom, CallState aTo, CallEvent aEvent, CallContext aContext, CallFSM aStateMachine) {
                        callbacks.sendOffer();
                    }
                }));

        builder.externalTransition()
                .from(CallState.PreparingAnswer)
                .to(CallState.WaitForUserAccept)
                .on(CallEvent.AnswerPrepared)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    @Override
                    public void execute(CallState from, CallState to, CallEvent event, CallContext context, CallFSM fsm) {
                        callbacks.awaitUserAccept();
                    }
                }));

        // Declared on the parent, so RemoteAnswerReceived is taken from either PreparingOffer or
        // WaitForRemoteAnswer, and context.sdp must be set on the event's context.
        builder.externalTransition()
                .from(CallState.ConnectingOutgoing)
                .to(CallState.Negotiating)
                .on(CallEvent.RemoteAnswerReceived)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    @Override
                    public void execute(CallState from, CallState to, CallEvent event, CallContext context, CallFSM fsm) {
                        callbacks.onRemoteSdp(context.sdp);
                    }
                }));

        // Also declared on the parent, so acceptance is taken from PreparingAnswer too, not only
        // from WaitForUserAccept.
        builder.externalTransition()
                .from(CallState.ConnectingIncoming)
                .to(CallState.Negotiating)
                .on(CallEvent.IncomingCallAccepted)
                .perform(FsmAction.fromAction(new org.squirrelframework.foundation.fsm.AnonymousAction<CallFSM, CallState, CallEvent, CallContext>() {

                    @Override
                    public void execute(CallState from, CallState to, CallEvent event, CallContext context, CallFSM fsm) {
                        callbacks.sendAnswer();
                    }
                }));

        // No action here; reaching Connected triggers onCallEstablished through the listener.
        builder.externalTransition()
                .from(CallState.Negotiating)
                .to(CallState.Connected)
                .on(CallEvent.ConnectionEstablished);

        builder.externalTransition()
                .from(CallState.Reconnecting)
                .to(CallState.Connected)
                .on(CallEvent.ConnectionEstablished);

        // Disconnected is only handled in Connected; a loss during Negotiating or Reconnecting has
        // no transition.
        builder.externalTransition()
                .from(CallState.Connected)
                .to(CallState.Reconnecting)
                .on(CallEvent.Disconnected);

        // To Dropping (End of call)
        builder.externalTransition().from(CallState.Idle).to(CallState.Dropping).on(CallEvent.CallDropped);
        // Together with the parent-level drops for ConnectingIncoming and ConnectingOutgoing, this
        // list covers every state, nested ones included, so CallDropped ends a call from anywhere.
        builder.externalTransition().from(CallState.Connected).to(CallState.Dropping).on(CallEvent.CallDropped);
        builder.externalTransition().from(CallState.CreatingPeerConnection).to(CallState.Dropping).on(CallEvent.CallDropped);
        builder.externalTransition().from(CallState.ConnectingIncoming).to(CallState.Dropping).on(CallEvent.CallDropped);
        builder.externalTransition().from(CallState.ConnectingOutgoing).to(CallState.Dropping).on(CallEvent.CallDropped);
        builder.externalTransition().from(CallState.Negotiating).to(CallState.Dropping).on(CallEvent.CallDropped);
        builder.externalTransition().from(CallState.Reconnecting).to(CallState.Dropping).on(CallEvent.CallDropped);
        // Dropping has no other outgoing transition, so it is terminal and a new call needs a new
        // machine from create; a repeated CallDropped re-enters it and the listener calls
        // onCloseRequested again.
        builder.externalTransition().from(CallState.Dropping).to(CallState.Dropping).on(CallEvent.CallDropped);

        final CallFSM fsm = builder.newStateMachine(CallState.Idle, callbacks);
        fsm.addTransitionCompleteListener(new TransitionListener(callbacks));
        // The machine is started here, so callers can fire events on the returned instance
        // straight away.
        fsm.start();
        return fsm;
    }

    /**
     * Maps the state a transition ends in to a CallCallbacks call; it fires on every completed
     * transition, including Dropping to Dropping.
     */
    static final class TransitionListener implements StateMachine.TransitionCompleteListener<CallFSM, CallState, CallEvent, CallContext> {

        private final CallCallbacks callbacks;

        public TransitionListener(final CallCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public final void transitionComplete(final StateMachine.TransitionCompleteEvent<CallFSM, CallState, CallEvent, CallContext> event) {
            final CallState state = event.getTargetState();
            final CallContext context = event.getContext();

            try {
                // Only Connected, Reconnecting and Dropping are handled; every other target state
                // is ignored. Since Reconnecting returns to Connected on ConnectionEstablished,
                // onCallEstablished runs again after each reconnect.
                switch (state) {
                    case Connected:
                        callbacks.onCallEstablished();
                        break;
                    case Reconnecting:
                        callbacks.onRetryCounted();
                        break;
                    case Dropping:
                        // dropReason comes from the context fired with CallDropped.
                        callbacks.onCloseRequested(context.dropReason);
                        break;
                }
            } catch (Exception e) {
                // Exceptions from the callbacks are logged here and do not propagate out of the
                // listener.
                LOG.error("Transaction error:  {}", GeneralUtils.describeThrowable(e));
            }
        }
    }
}
