/*
 * Observable whose notifyObservers returns at once and leaves the inherited notification to run
 * later on the given executor, in whatever thread the executor chooses.
 */
package com.ralvera.utils.observers;

import java.util.concurrent.Executor;

public class DelayedObservable<T> extends ObservableSupport<T> {

  public static <T> DelayedObservable<T> of(T observed, Executor executor) {
    return new DelayedObservable<T>(observed, executor);
  }

  private final Runnable notifyObservers = new NotifyObserversTask();
  private final Executor executor;

  public DelayedObservable(T observed, Executor executor) {
    super(observed);
    this.executor = executor;
  }

  @Override public void notifyObservers() {
    executor.execute(notifyObservers);
  }

  private class NotifyObserversTask implements Runnable {
    @Override public void run() {
      // Calls the inherited method explicitly; calling notifyObservers here would only schedule
      // another task instead of notifying.
      DelayedObservable.super.notifyObservers();
    }
  }
}
