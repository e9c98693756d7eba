package com.ralvera.utils.concurrent;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.ralvera.utils.observers.ProgressObserver;

/**
 * Runs a progress reporting task as a listenable future; cancelling it with interruption aborts the task.
 */
public class ProgressListenableFutureTask<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V>
        implements ProgressListenableFuture<V>, Runnable {
    private final ProgressReportingTask<V> task;

    public static <V> ProgressListenableFutureTask<V> create(ProgressReportingTask<V> task) {
        return new ProgressListenableFutureTask<V>(task);
    }

    protected ProgressListenableFutureTask(ProgressReportingTask<V> task) {
        super(ListenableFutureTask.create(task));
        this.task = task;
    }

    @Override public void run() {
        ((ListenableFutureTask<V>) delegate()).run();
    }

    @Override public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = super.cancel(mayInterruptIfRunning);
        if (cancelled && mayInterruptIfRunning) {
            task.abort();
        }
        return cancelled;
    }

    @Override public boolean addProgressObserver(ProgressObserver observer) {
        return task.addProgressObserver(observer);
    }

    @Override public boolean removeProgressObserver(ProgressObserver observer) {
        return task.removeProgressObserver(observer);
    }
}
