package com.ralvera.utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.squirrelframework.foundation.event.SquirrelEvent;
import org.squirrelframework.foundation.exception.TransitionException;
import org.squirrelframework.foundation.fsm.ImmutableState;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

/**
 * This class provides synchronized states, i.e. an immediate and consistent state after an transition. This is safe to
 * be used by multiple threads.
 *
 * @param <FSM> the state machine type
 * @param <State> the state identifier type
 * @param <Event> the event identifier type
 */
public class SynchronizedStateMachineWithoutContext<FSM extends StateMachine<FSM, State, Event, Void>, State, Event>
        extends AbstractStateMachine<FSM, State, Event, Void>
{
    private final AtomicReference<State>  stateRef        = new AtomicReference<>();
    private final AtomicReference<State>  parentStateRef  = new AtomicReference<>();
    private final AtomicReference<State>  prevParentStateRef  = new AtomicReference<>();

    @Override
    protected void prepare()
    {
        super.prepare();

        syncStates();
    }

    @Override
    public synchronized void fire(Event event)
    {
        super.fire(event);
    }

    @Override
    public synchronized void fire(Event event, Void context)
    {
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
    protected void beforeTransitionBegin(State fromState, Event event, Void context)
    {
        syncStates();

        super.beforeTransitionBegin(fromState, event, context);
    }

    @Override
    protected void afterTransitionCompleted(State fromState, State toState, Event event, Void context)
    {
        syncStates();

        super.afterTransitionCompleted(fromState, toState, event, context);
    }

    @Override
    protected void afterTransitionCausedException(State fromState, State toState, Event event, Void context)
    {
        syncStates();

        super.afterTransitionCausedException(fromState, toState, event, context);
    }

    @Override
    protected void afterTransitionDeclined(State fromState, Event event, Void context)
    {
        syncStates();

        super.afterTransitionDeclined(fromState, event, context);
    }

    private void syncStates() {
        stateRef.set(super.getCurrentState());
        parentStateRef.set(getParentState(0, getCurrentRawState()));
        prevParentStateRef.set(getParentState(0, getLastRawState()));
    }

    /**
     * Finds parent state with defined level. Returns itself if level equals state level.
     * If level greater then state level - returns null.
     *
     * @param level parent level, e.g. "0" means "root parent <i>(without parent)</i>", "1" means first below root, etc.
     * @param state state to search from
     * @return desired parent or state itself, if it's level matches, null otherwise
     */
    private synchronized State getParentState(final int level, ImmutableState<FSM, State, Event, Void> state) {
        State result = null;

        if (state != null) {
            int stateLevel = state.getLevel();
            if (stateLevel == level) {
                result = state.getStateId();
            } else if (stateLevel > level) {
                while (stateLevel > level) {
                    state = state.getParentState();
                    if (state == null) {
                        break;
                    }
                    stateLevel--;
                }

                if (state != null) {
                    result = state.getStateId();
                }
            }
        }

        return result;
    }
}
