/*
 * Packages a ScopedResource and a function as a Callable, so the acquire, apply and release cycle
 * happens when something calls it rather than when it is built. Each call runs a fresh use,
 * acquiring and releasing again.
 */
package com.ralvera;

import java.util.concurrent.Callable;

public final class ScopedCallable <I, O, Ex extends Exception> implements Callable<O>
{
  private final ScopedResource<I> resource;
  private final ThrowingFunction<? super I, ? extends O, ? extends Ex> function;
  //------------------------------------------------------------------------------------------------------------------
  
  private ScopedCallable(final ScopedResource<I> resource, final ThrowingFunction<? super I, ? extends O, ? extends Ex> function)
  {
    this.resource = resource;
    this.function = function;
  }
  //------------------------------------------------------------------------------------------------------------------
  
  public static<I, O, Ex extends Exception> Callable<O> of(final ScopedResource<I> resource, final ThrowingFunction<? super I, ? extends O, ? extends Ex> function)
  {
    return new ScopedCallable<I, O, Ex>(resource, function);
  }
  //------------------------------------------------------------------------------------------------------------------
  
  @Override
  public final O call() throws Ex
  {
    // Exceptions of type Ex pass through, and release still runs in use's finally block.
    return resource.use(function);
  }
}
