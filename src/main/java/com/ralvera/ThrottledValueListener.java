/*
 * Coalesces bursts of updates into one delivery on the main thread. Each update overwrites the
 * stored value. The first update with no task pending schedules a task 50 ms ahead, and later
 * updates before it runs only change the value. The task clears its slot and then delivers the
 * newest value. Example: updates at 0, 10 and 30 ms produce one delivery near 50 ms carrying the
 * third value.
 */
package com.ralvera;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.utils.observers.Observer;

public abstract class ThrottledValueListener<T> implements Observer<T> {
    private static final Logger logger = LoggerFactory.getLogger(ThrottledValueListener.class);

    private final AtomicReference<T>          pendingValue = new AtomicReference<>();
    private final AtomicReference<Future<?>>  pendingTask = new AtomicReference<>();


    @Override
    public final void handleUpdate(T value) {
        // Earlier values not yet delivered are dropped; only the latest survives.
        pendingValue.getAndSet(value);

        Future<?> pending = pendingTask.get();
        if (pending == null) {
            Runnable task  = new Runnable() {
                @Override public final void run() {
                    // The slot is cleared before deliver, so an update that arrives during or
                    // after delivery schedules a new task instead of being lost.
                    pendingTask.set(null);
                    deliver(pendingValue.get());
                }
            };
            FutureTask<Void> newTask = new FutureTask<Void>(task, null);
            // If another thread already published a task, this one is cancelled, so only one
            // delivery stays pending; it is scheduled only once published, so it cannot run first.
            if (!pendingTask.compareAndSet(null, newTask)) {
                logger.debug("Had to cancel new notification due to race");
                newTask.cancel(false);
            } else {
                MainThreadExecutor.getInstance().schedule(newTask, 50L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Called on the main thread with the newest value, which can be null if null was the last
     * value given.
     */
    protected abstract void deliver(T value);
}
