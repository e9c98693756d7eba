package com.ralvera.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.ralvera.utils.observers.ProgressObserver;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a progress reporting task as a listenable future; cancelling it with interruption aborts the task.
 */
public class ProgressListenableFutureTask<V> implements ProgressListenableFuture<V>, Runnable {
    private final ProgressReportingTask<V> task;
    private final ListenableFutureTask<V> future;

    public static <V> ProgressListenableFutureTask<V> create(ProgressReportingTask<V> task) {
        return new ProgressListenableFutureTask<V>(task);
    }

    protected ProgressListenableFutureTask(ProgressReportingTask<V> task) {
        this.task = task;
        this.future = ListenableFutureTask.create(task);
    }

    @Override public void run() {
        future.run();
    }

    @Override public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = future.cancel(mayInterruptIfRunning);
        if (cancelled && mayInterruptIfRunning) {
            task.abort();
        }
        return cancelled;
    }

    @Override public void addListener(Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }

    @Override public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override public boolean isDone() {
        return future.isDone();
    }

    @Override public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    @Override public boolean addProgressObserver(ProgressObserver observer) {
        return task.addProgressObserver(observer);
    }

    @Override public boolean removeProgressObserver(ProgressObserver observer) {
        return task.removeProgressObserver(observer);
    }
}
