/*
 * Forwards session logouts to registered listeners. On construction it subscribes to the session
 * state machine, and after each completed transition whose target is LoggedOut it calls onEvent on
 * each listener in logoutListeners.
 */
package com.ralvera;

import com.ralvera.core.connection.wiper.session.WiperSessionFSM;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.ObjectUtils;
import org.squirrelframework.foundation.fsm.StateMachine;

public final class SessionTransitionListener implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {
    /**
     * Copy-on-write set: listeners can be added or removed while a logout is being dispatched
     * without breaking the loop, and adding an equal listener twice has no effect.
     */
    public final Set<WiperClient2.Listener> logoutListeners = new CopyOnWriteArraySet<>();

    public SessionTransitionListener(StateMachine<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> machine) {
        machine.addTransitionCompleteListener(this);
    }

    @Override
    public final void transitionComplete(StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
        if (ObjectUtils.equals(event.getTargetState(), WiperSessionFSM.State.LoggedOut)) {
            for (WiperClient2.Listener logoutListener : logoutListeners) {
                logoutListener.onEvent();
            }
        }
    }

}
