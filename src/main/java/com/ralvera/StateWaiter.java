/*
 * Turns reaching a state into a future. Each waiter registers itself as a transition-complete
 * listener when built. The first transition that ends in one of its target states completes the
 * future with that state and the transition's context, after which the waiter unregisters. A state
 * the machine is already in does not count until a transition ends there again, and a target never
 * reached leaves the future pending and the listener registered. awaitState narrows the pair to
 * just the state through FunctionCombinators.entryKey.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.squirrelframework.foundation.fsm.StateMachine;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.base.Preconditions;

public final class StateWaiter<T extends StateMachine<T, S, E, C>,S,E,C>
    implements StateMachine.TransitionCompleteListener<T, S, E, C>
{
  private final SettableFuture<Pair<S,C>> waiter = SettableFuture.create();
  protected final Set<S> targetStates;

  //------------------------------------------------------------------------------------------------------------------
  private StateWaiter(final Collection<S> statesToWait, final T stateMachine)
  {
    // An empty collection is accepted; such a waiter never completes.
    this.targetStates = ImmutableSet.copyOf(Preconditions.checkNotNull(statesToWait));
    stateMachine.addTransitionCompleteListener(this);
  }
  //------------------------------------------------------------------------------------------------------------------

  private static <T extends StateMachine<T, S, E, C>, S, E, C> ListenableFuture<Pair<S,C>>
  awaitStates(final T stateMachine, final ImmutableSet<S> states)
  {
    final ImmutableSet<S> copiedSet = ImmutableSet.copyOf(states);
    return new StateWaiter<T, S, E, C>(copiedSet, stateMachine).waiter;
  }

  public static <T extends StateMachine<T, S, E, C>, S, E, C> ListenableFuture<Pair<S,C>>
  awaitStateWithContext(final T machine, final S... state)
  {
    // Duplicate states in the varargs collapse into one set entry.
    return awaitStates(machine, ImmutableSet.copyOf(state));
  }

  public static <T extends StateMachine<T, S, E, C>, S, E, C> ListenableFuture<S>
  awaitState(final T machine, final S... state)
  {

    return Futures.transform(awaitStates(machine, ImmutableSet.copyOf(state)), FunctionCombinators.<S>entryKey());
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void transitionComplete(final StateMachine.TransitionCompleteEvent<T, S, E, C> event)
  {
    final S targetState = event.getTargetState();
    // Membership uses the state's equals and hashCode.
    if (this.targetStates.contains(targetState))
    {
      final C eventContext = event.getContext();
      final T eventMachine = event.getStateMachine();
      // Only the first match sets the value; a later SettableFuture.set returns false and leaves
      // it unchanged.
      waiter.set(ImmutablePair.of(targetState, eventContext));
      // The waiter is removed from the machine that fired the event.
      eventMachine.removeTransitionCompleteListener(this);
    }
  }
}
