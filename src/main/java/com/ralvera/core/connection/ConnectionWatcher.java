/*
 * Turns the first completed state-machine transition caused by one of a chosen set of events into
 * a future. The watcher registers itself as a transition listener on the session state machine
 * when it is constructed. The first awaited cause completes the future and unregisters the
 * watcher. Subclasses can override onAwaitedEvent to react differently.
 */
package com.ralvera.core.connection;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.squirrelframework.foundation.fsm.StateMachine;

public class ConnectionWatcher implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {

    private final SettableFuture<WiperSessionFSM.Event> futureEvent = SettableFuture.create();
    protected final Set<WiperSessionFSM.Event> awaitedEvents;
    private final WiperSessionFSM fsm;
    
    public ConnectionWatcher(Collection<WiperSessionFSM.Event> awaitedEvents, WiperSessionFSM fsm) {
        
        // The set is copied, so later changes to the caller's collection have no effect. A null
        // collection or an empty one is rejected at construction.
        this.awaitedEvents = new HashSet<>(Validate.notEmpty(awaitedEvents));
        this.fsm = Validate.notNull(fsm);
        
        // The watcher listens from construction onward, so a matching transition that completes
        // before waitForEvent is called still completes the returned future.
        this.fsm.addTransitionCompleteListener(this);
    }

    @Override
    public void transitionComplete(
            StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
        final WiperSessionFSM.Event causeEvent = event.getCause();
        
        // Transitions caused by any other event are ignored, and the watcher stays registered.
        if(awaitedEvents.contains(causeEvent)) {
            onAwaitedEvent(causeEvent);
        }
    }
    
    public ListenableFuture<WiperSessionFSM.Event> waitForEvent() {
        return futureEvent;
    }
    
    protected void onAwaitedEvent(WiperSessionFSM.Event awaitedEvent) {
        // A SettableFuture keeps only its first value, so any repeated call leaves the first
        // awaited event in place.
        futureEvent.set(awaitedEvent);
        fsm.removeTransitionCompleteListener(this);
    }

}
