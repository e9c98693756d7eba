/*
 * Observable delegate that defers notification to an executor. notifyObservers only submits a
 * task. That task, on the executor's thread, runs the inherited notification, which dispatches the
 * delegate value to the registered observers.
 */
package com.ralvera;

import java.util.concurrent.Executor;

public final class DelayedObservable <T extends Observable<T>, U> extends ObservableDelegate<T, U>
{
  /**
   * One task instance is reused for every notification; it holds no state of its own.
   */
  private final Runnable notifier = new NotifyTask();
  private final Executor executor;
  //------------------------------------------------------------------------------------------------------------------

  private DelayedObservable(final T delegate, final Executor executor)
  {
    super(delegate);
    this.executor = executor;
  }
  //------------------------------------------------------------------------------------------------------------------

  public static <T extends Observable<T>, U> DelayedObservable<T, U> of(final T delegate, final Executor executor)
  {
    return new DelayedObservable<T, U>(delegate, executor);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void notifyObservers()
  {
    // Returns at once. Each call submits another run, so three calls lead to three separate
    // notifications on the executor.
    executor.execute(notifier);
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final String toString()
  {
    return "DelayedObservable.of(" + getValue() + ")";
  }
  //------------------------------------------------------------------------------------------------------------------

  final class NotifyTask implements Runnable
  {
    @Override
    public final void run()
    {
      // The qualified super call reaches ObservableDelegate's notifyObservers rather than this
      // override, which would only resubmit the task and never notify.
      DelayedObservable.super.notifyObservers();
    }
  }
}
