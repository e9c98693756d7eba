/*
 * Template for borrowing a resource: subclasses supply getResource and closeResource, and consume
 * ties them together so the resource is closed after the consumer runs, whether it returns or
 * throws.
 */
package com.ralvera.utils.io;

import com.ralvera.utils.Try;

public abstract class Managed<I> {

  protected abstract I getResource();

  public <O, Ex extends Exception> O consume(Consumer<? super I, ? extends O, ? extends Ex> consumer) throws Ex {
    I resource = null;

    try {
      resource = getResource();

      return consumer.apply(resource);
    }
    finally {
      // If getResource threw or returned null there is nothing to close, and any exception still
      // propagates.
      if (resource != null) {
        closeResource(resource);
      }
    }
  }

  public final <O, Ex extends Exception> Try<O> tryToConsume(Consumer<? super I, ? extends O, ? extends Ex> consumer) {
    return Try.of(ConsumeTask.of(this, consumer));
  }

  protected abstract void closeResource(I resource);
}
