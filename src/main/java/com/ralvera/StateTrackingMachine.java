/*
 * State machine that keeps its own copies of the current state, the ancestor-resolved ids of the
 * current and last raw states, and the last completed event, each in an atomic reference. They are
 * refreshed at start and in each transition callback before the superclass handler runs. fire,
 * fireEvent, getCurrentState and resolveStateId all lock the machine itself. A getCurrentState
 * call from another thread therefore waits until an in-progress fire returns, and then reads the
 * cached value instead of asking the superclass.
 */
package com.ralvera;

import java.util.concurrent.atomic.AtomicReference;

import org.squirrelframework.foundation.event.SquirrelEvent;
import org.squirrelframework.foundation.fsm.ImmutableState;
import org.squirrelframework.foundation.fsm.StateMachine;

public class StateTrackingMachine<FSM extends StateMachine<FSM, State, Event, Context>, State, Event, Context>
    extends LoggingStateMachine<FSM, State, Event, Context>
{
  /**
   * Null until start or the first transition callback refreshes it.
   */
  protected final AtomicReference<State> currentState = new AtomicReference<State>();
  protected final AtomicReference<State> currentStateId = new AtomicReference<State>();
  protected final AtomicReference<State> lastStateId = new AtomicReference<State>();
  protected final AtomicReference<Event> lastEvent = new AtomicReference<Event>();

  /**
   * Walks up as many parents as the state's level and returns that ancestor's id. For a level 2
   * state C under B under A it returns A's id; level 0 returns the state's own id, and a negative
   * level gives null.
   */
  private synchronized State resolveStateId(ImmutableState<FSM, State, Event, Context> state)
  {
    State result = null;

    if (state != null)
    {
      int level = state.getLevel();
      if (level == 0)
      {
        result = state.getStateId();
      }
      else
      if (level > 0)
      {
        while (level > 0)
        {
          state = state.getParentState();
          // The parent chain is shorter than the level, so result is still null here.
          if (state == null) return result;
          level--;
        }
        result = state.getStateId();
      }
    }

    return result;
  }

  private void refreshTrackedStates()
  {
    // Reads the superclass state directly, because this class's getCurrentState returns the very
    // cache being refreshed.
    currentState.set(super.getCurrentState());
    currentStateId.set(resolveStateId(getCurrentRawState()));
    lastStateId.set(resolveStateId(getLastRawState()));
  }
  //------------------------------------------------------------------------------------------------------------------


  @Override
  public void afterTransitionCausedException(final State fromState, final State toState, final Event event, final Context context)
  {
    // The caches are updated before the superclass callback, so code it reaches sees the new
    // values through the getters.
    refreshTrackedStates();
    super.afterTransitionCausedException(fromState, toState, event, context);
  }

  @Override
  public void afterTransitionCompleted(final State fromState, final State toState, final Event event, final Context context)
  {
    refreshTrackedStates();
    // Only completed transitions record the event; declined or failed ones leave the previous
    // event in place.
    lastEvent.set(event);
    super.afterTransitionCompleted(fromState, toState, event, context);
  }

  @Override
  public void afterTransitionDeclined(final State fromState, final Event event, final Context context)
  {
    refreshTrackedStates();
    super.afterTransitionDeclined(fromState, event, context);
  }

  public final State getCurrentStateId()
  {
    return currentStateId.get();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void beforeTransitionBegin(final State fromState, final Event event, final Context context)
  {
    // Runs before the transition, so the caches show the pre-transition state until a later
    // callback refreshes them.
    refreshTrackedStates();
    super.beforeTransitionBegin(fromState, event, context);
  }

  public final State getLastStateId()
  {
    return lastStateId.get();
  }
  //------------------------------------------------------------------------------------------------------------------

  public final Event getLastEvent()
  {
    return lastEvent.get();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public synchronized void fire(final Event event, final Context context)
  {
    // Serializes firing across threads on this machine's monitor.
    super.fire(event, context);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public synchronized void fireEvent(final SquirrelEvent event)
  {
    super.fireEvent(event);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public synchronized State getCurrentState()
  {
    return currentState.get();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public void start()
  {
    super.start();
    // Refreshed after start so the initial state is cached; before this, getCurrentState returns
    // null.
    refreshTrackedStates();
  }
}
