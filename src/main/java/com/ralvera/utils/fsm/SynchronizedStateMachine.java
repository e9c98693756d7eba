/*
 * Extends squirrel's AbstractStateMachine so that the current state, its level-0 ancestor and the
 * last state's level-0 ancestor are mirrored in atomic references. syncStates refreshes all three
 * after prepare() and in each transition hook (begin, completed, exception, declined) before the
 * framework's own hook runs. Firing events is synchronized on this instance, and readers get the
 * mirrored values rather than the framework's internal state.
 */
package com.ralvera.utils.fsm;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.squirrelframework.foundation.event.SquirrelEvent;
import org.squirrelframework.foundation.exception.TransitionException;
import org.squirrelframework.foundation.fsm.ImmutableState;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

public class SynchronizedStateMachine<FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context>
    extends AbstractStateMachine<FSM, State, Event, Context> {

    /**
     * Mirror of the framework's current state, returned by getCurrentState.
     */
    protected final AtomicReference<State> stateRef = new AtomicReference<>();
    /**
     * Level-0 ancestor of the current raw state; null when there is no state or its parent chain
     * ends early.
     */
    protected final AtomicReference<State> parentStateRef = new AtomicReference<>();
    protected final AtomicReference<State> prevParentStateRef = new AtomicReference<>();

    @Override
    protected void prepare() {
        super.prepare();
        syncStates();
    }

    /**
     * Synchronized so one event at a time is processed per instance; getCurrentState takes the
     * same lock.
     */
    @Override
    public synchronized void fire(Event event, Context context) {
        super.fire(event, context);
    }

    @Override
    public synchronized State getCurrentState() {
        return stateRef.get();
    }

    public State getCurrentParentState() {
        return parentStateRef.get();
    }

    public State getLastParentState() {
        return prevParentStateRef.get();
    }

    @Override
    protected void beforeTransitionBegin(State fromState, Event event, Context context) {
        // Refreshed before delegating so the mirrored values match the framework's state at the
        // point this hook is reached.
        syncStates();
        super.beforeTransitionBegin(fromState, event, context);
    }

    @Override
    protected void afterTransitionCompleted(State fromState, State toState, Event event, Context context) {
        syncStates();
        super.afterTransitionCompleted(fromState, toState, event, context);
    }

    @Override
    protected void afterTransitionCausedException(State fromState, State toState, Event event,
        Context context) {
        syncStates();
        super.afterTransitionCausedException(fromState, toState, event, context);
    }

    @Override
    protected void afterTransitionDeclined(State fromState, Event event, Context context) {
        syncStates();
        super.afterTransitionDeclined(fromState, event, context);
    }

    protected void syncStates() {
        stateRef.set(super.getCurrentState());
        parentStateRef.set(getParentState(0, getCurrentRawState()));
        prevParentStateRef.set(getParentState(0, getLastRawState()));
    }

    /**
     * Walks up the parent chain from the state's own level to the requested level. For example, a
     * state at level 2 asked for level 0 takes two getParentState steps and returns that
     * ancestor's id, while a state already at level 0 returns its own id. A null state, a state
     * whose level is below the one asked for, or a chain that runs out of parents gives null.
     */
    protected synchronized State getParentState(int level, ImmutableState<FSM, State, Event, Context> state) {
        State result = null;
        if (state != null) {
            int stateLevel = state.getLevel();
            if (stateLevel == level) {
                result = state.getStateId();
            } else if (stateLevel > level) {
                ImmutableState<FSM, State, Event, Context> loopState = state;
                for (int i = stateLevel; i > level; --i) {
                    loopState = loopState.getParentState();
                    if (loopState == null)
                        return result;
                }
                result = loopState.getStateId();
            }
        }
        return result;
    }
}
