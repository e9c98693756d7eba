/*
 * For machines with a Void context, adds a one-argument fire. It supplies GeneralUtils.nullVoid as
 * the context and goes through the synchronized two-argument fire of StateTrackingMachine.
 */
package com.ralvera;

import org.squirrelframework.foundation.fsm.StateMachine;

public abstract class VoidContextStateMachine<FSM extends StateMachine<FSM, State, Event, Void>, State, Event>
    extends StateTrackingMachine<FSM, State, Event, Void>
{
  @Override
  public void fire(final Event event)
  {
    super.fire(event, GeneralUtils.nullVoid);
  }
  //------------------------------------------------------------------------------------------------------------------
}
