/*
 * Wraps squirrel state machine actions so that an exception thrown while one runs is logged and
 * swallowed instead of reaching the state machine. Subclasses put their work in doExecute, and
 * of() adapts an existing Action by forwarding to it. The other Action members return fixed
 * values: normal weight, not async, and -1 for timeout, with the name taken from toString.
 */
package com.ralvera.utils.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.Action;
import org.squirrelframework.foundation.fsm.StateMachine;

public abstract class GuardedAction<FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context> implements Action<FSM, State, Event, Context> {
    private static final Logger log = LoggerFactory.getLogger(GuardedAction.class);

    /**
     * Builds a guard around an existing action; its toString names the delegate's class, and that
     * text also becomes the action's name and appears in the error log.
     */
    public static <FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context> GuardedAction<FSM, State, Event, Context>
        of(final Action<FSM, State, Event, Context> delegate) {

        return new GuardedAction<FSM, State, Event, Context>() {
            @Override
            protected void doExecute(State from, State to, Event event, Context context, FSM stateMachine) {
                delegate.execute(from, to, event, context, stateMachine);
            }

            @Override
            public String toString() {
                return "GuardedAction.of(" + delegate.getClass().getName() + ")";
            }
        };
    }

    @Override
    public void execute(State from, State to, Event event, Context context, FSM stateMachine) {
        // Only Exception subclasses are caught, so an Error still propagates; after a caught
        // exception, execute returns normally and the caller sees no failure.
        try {
            doExecute(from, to, event, context, stateMachine);
        } catch (Exception exception) {
            log.error("Got exception while executing action " + toString(), exception);
        }
    }

    @Override
    public String name() {
        return toString();
    }

    @Override
    public int weight() {
        return NORMAL_WEIGHT;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public long timeout() {
        return -1;
    }

    protected abstract void doExecute(State from, State to, Event event, Context context, FSM stateMachine);
}
