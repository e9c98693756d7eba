/*
 * Debounces updates. The first update arriving while nothing is pending schedules one task after
 * the delay, and later updates before it runs only raise callCount. When the task runs it clears
 * pending and the count, then forwards through ObservableDelegate.handleUpdate, which notifies
 * this observable's observers once. pending and callCount are shared across threads and
 * coordinated with atomic operations, so a burst from several threads still yields one scheduled
 * task.
 */
package com.ralvera;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationBouncer<T extends Observable<T>, U> extends ObservableDelegate<T, U>
{
  static final Logger log = LoggerFactory.getLogger(NotificationBouncer.class);

  /**
   * Null means no notification is scheduled and the next update will schedule one.
   */
  final AtomicReference<Future<?>> pending = new AtomicReference<Future<?>>();
  /**
   * Updates seen since the last notification started; reset to zero when the task runs.
   */
  final AtomicInteger callCount = new AtomicInteger();

  private final ScheduledExecutorService scheduler;
  final long delay;
  final TimeUnit unit;

  //------------------------------------------------------------------------------------------------------------------
  public NotificationBouncer(final T delegate, final ScheduledExecutorService scheduler, final TimeUnit unit)
  {
    super(delegate);
    this.scheduler = scheduler;
    // The delay is fixed at 200 of the given unit, e.g. 200 ms for TimeUnit.MILLISECONDS.
    this.delay = 200;
    this.unit = unit;
  }
  //------------------------------------------------------------------------------------------------------------------

  public NotificationBouncer(final ScheduledExecutorService scheduler, final long delay, final TimeUnit unit)
  {
    // No delegate is passed, so ObservableDelegate's no-arg constructor makes the bouncer its own
    // value.
    this.scheduler = scheduler;
    this.delay = delay;
    this.unit = unit;
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public final void handleUpdate(final U context)
  {
    final Future<?> current = pending.get();

    if (current == null)
    {
      // Collapses all updates arriving within the delay into a single notification
      final FutureTask<Void> next = new FutureTask<Void>(new Runnable() {
        @Override
        public void run()
        {
          // Cleared before forwarding, so an update arriving during the notification schedules a
          // fresh task rather than being absorbed into this one.
          pending.set(null);
          callCount.set(0);
          // Forwards the context of the update that created the task; contexts of later updates in
          // the burst are not passed on.
          NotificationBouncer.super.handleUpdate(context);
        }
      }, null);
      // Another thread may have published first; the loser cancels its task so only one
      // notification is pending.
      if (!pending.compareAndSet(null, next))
      {
        log.debug("Had to cancel new notification due to race");
        next.cancel(false);
      }
      else
      {
        try
        {
          scheduler.schedule(next, delay, unit);
        }
        catch (RuntimeException e)
        {
          // If the scheduler rejects the task, pending is cleared only while it still holds this
          // task, letting the next update try again.
          pending.compareAndSet(next, null);
          throw e;
        }
      }
    }

    // Counts every update, including the one that scheduled. Three updates within the delay leave
    // it at 3 until the task resets it.
    callCount.incrementAndGet();
  }
  //------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "NotificationsBouncer(" + delay + " " + unit + ")";
  }
}
