/*
 * Packs a managed resource and a consumer into a Callable, so a later call runs that resource's
 * consume with that consumer, opening, using and closing the resource in one step.
 * Managed.tryToConsume uses it to hand this deferred work to Try.of.
 */
package com.ralvera.utils.io;

import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class ConsumeTask<I, O, Ex extends Exception> implements Callable<O> {
  Managed<I> managedResource;
  Consumer<? super I,? extends O, ? extends Ex> consumer;

  public static <I, O, Ex extends Exception> Callable<O> of(Managed<I> managedResource,
                                                            Consumer<? super I, ? extends O, ? extends Ex> consumer) {
    return new ConsumeTask<I, O, Ex>(managedResource, consumer);
  }

  @Override public O call() throws Ex {
    return managedResource.consume(consumer);
  }

  public ConsumeTask(Managed<I> managedResource, Consumer<? super I, ? extends O, ? extends Ex> consumer) {
    this.managedResource = managedResource;
    this.consumer = consumer;
  }
}
