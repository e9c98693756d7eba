package com.ralvera;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.impl.AbstractStateMachine;

/**
 * Base state machine that logs transition begin, completion, decline and exception through a
 * logger tagged with the FSM marker.
 */
public class LoggingStateMachine<FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context>
    extends AbstractStateMachine<FSM, State, Event, Context>
{
  public final Logger log = Loggers.getLogger(getClass(), Markers.fsm);

  /**
   * Formats a transition as "| from ---[event]--->to |"; any argument may be null and then prints
   * as "null".
   */
  private static String describeTransition(final @Nullable Object fromState, final @Nullable Object toState, final @Nullable  Object event)
  {
    return "| " + fromState + " ---[" + event + "]--->" + toState + " |";
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void afterTransitionDeclined(final State fromState, final Event event, final Context context)
  {
    // A declined event has no target state, so "???" stands in the target position.
    log.debug("Transition {} has no route to complete", describeTransition(fromState, "???", event));
    super.afterTransitionDeclined(fromState, event, context);
  }

  @Override
  public void start()
  {
    // The listeners are registered only after the superclass start, so anything fired during start
    // itself is not logged by them.
    super.start();
    addTransitionBeginListener(new TransitionBeginListener<FSM, State, Event, Context>() {
      @Override
      public final void transitionBegin(final TransitionBeginEvent<FSM, State, Event, Context> transitionEvent)
      {
        // The target is not reported at transition begin, so "???" fills its place.
        log.debug("Transition {} begins", describeTransition(transitionEvent.getSourceState(), "???", transitionEvent.getCause()));
      }
    });
    addTransitionCompleteListener(new TransitionCompleteListener<FSM, State, Event, Context>() {
      @Override
      public final void transitionComplete(final TransitionCompleteEvent<FSM, State, Event, Context> event)
      {
        // Completed transitions log at info level, unlike the begin and decline messages, which
        // log at debug.
        log.info("Transition {} completed",
          describeTransition(event.getSourceState(), event.getTargetState(), event.getCause()));
      }
    });
    addTransitionExceptionListener(new TransitionExceptionListener<FSM, State, Event, Context>() {
      @Override
      public final void transitionException(final TransitionExceptionEvent<FSM, State, Event, Context> event)
      {
        log.error("Transition {} caused exception {}",
          describeTransition(event.getSourceState(), event.getCause(), event.getTargetState()),
          GeneralUtils.describeThrowable(event.getException()));
      }
    });
  }
}
