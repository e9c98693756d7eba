/*
 * Wraps state machine actions so that an Exception thrown by doAction is logged, with the action's
 * toString and a description of the throwable, instead of reaching the squirrel state machine that
 * called execute. Subclasses implement doAction, and fromAction adapts an existing Action so that
 * its execute gets the same treatment.
 */
package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.Action;
import org.squirrelframework.foundation.fsm.AnonymousAction;
import org.squirrelframework.foundation.fsm.StateMachine;

public abstract class FsmAction<FSM extends StateMachine<FSM, State, Event, Context>,
                            State,
                            Event,
                            Context> extends AnonymousAction<FSM, State, Event, Context> {
    private static final Logger LOG = LoggerFactory.getLogger(FsmAction.class);

    public abstract void doAction(State from, State to, Event event, Context context, FSM fsm);

    @Override
    public void execute(State from, State to, Event event, Context context, FSM fsm) {
        try {
            this.doAction(from, to, event, context, fsm);
        } catch (Exception e) {
            LOG.error("Got exception while executing action {}, {}", this.toString(), GeneralUtils.describeThrowable(e));
        }
    }

    public static <FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context>
    FsmAction<FSM, State, Event, Context> fromAction(final Action<FSM, State, Event, Context> action) {
        return new FsmAction<FSM, State, Event, Context>() {
            @Override
            public final void doAction(State from, State to, Event event, Context context, FSM fsm) {
                action.execute(from, to, event, context, fsm);
            }
        };
    }

}
