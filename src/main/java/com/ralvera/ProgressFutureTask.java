/*
 * A FutureTask that runs a ProgressTask and also exposes the task's progress and Guava-style
 * completion listeners. The constructor subscribes the listeners relay to the task, so observers
 * added to the future hear the task's progress. When the task finishes, fails or is cancelled,
 * FutureTask calls done(), which runs the registered completion listeners.
 */
package com.ralvera;

import com.google.common.util.concurrent.ExecutionList;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import com.ralvera.utils.observers.Observer;

public final class ProgressFutureTask<V> extends FutureTask<V> implements ProgressFuture<V> {

    private final ProgressRelay listeners = new ProgressRelay();
    private final ExecutionList completionListeners = new ExecutionList();
    private final CancellableCallable<V> task;

    private ProgressFutureTask(ProgressTask<V> task) {
        // FutureTask runs the task's call(), and the same task object is kept so that cancel() can
        // reach it.
        super(task);
        this.task = Checks.notNull(task);
        task.addObserver(this.listeners);
    }

    public static <V> ProgressFutureTask<V> create(ProgressTask<V> task) {
        return new ProgressFutureTask<V>(task);
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        // Listeners fire from done(). Ones added after completion are left to ExecutionList to
        // handle.
        completionListeners.add(runnable, executor);
    }

    @Override
    public final boolean addObserver(Observer<Progress> observer) {
        return listeners.addObserver(observer);
    }

    @Override
    public final boolean removeObserver(Observer<Progress> observer) {
        return listeners.removeObserver(observer);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The task's cancel() is called only when this call actually moved the future to cancelled.
        if (super.cancel(mayInterruptIfRunning)) {
            task.cancel();
            return true;
        }
        return false;
    }

    @Override
    protected final void done() {
        completionListeners.execute();
    }
}
