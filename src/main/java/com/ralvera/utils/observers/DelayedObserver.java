/*
 * Observer that moves handling off the notifying thread. handleUpdate is final and only submits a
 * task to the executor, which later calls handleDelayedUpdate with the same object. The with
 * factory adapts any existing Observer in this way.
 */
package com.ralvera.utils.observers;

import java.util.concurrent.Executor;

public abstract class DelayedObserver<T> implements Observer<T> {

  public static <T> DelayedObserver<T> with(Executor executor, final Observer<T> delegate) {
    return new DelayedObserver<T>(executor) {
      @Override protected void handleDelayedUpdate(T updatedObject) {
        delegate.handleUpdate(updatedObject);
      }
    };
  }

  @SuppressWarnings("all")
  private final Executor executor;

  @Override public final void handleUpdate(final T updatedObject) {
    executor.execute(new Runnable() {
      @Override public void run() {
        DelayedObserver.this.handleDelayedUpdate(updatedObject);
      }
    });
  }

  public DelayedObserver(Executor executor) {
    this.executor = executor;
  }

  protected abstract void handleDelayedUpdate(T updatedObject);
}
