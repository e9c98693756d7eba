package com.ralvera.core.storage.persister;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import java.util.concurrent.Callable;
import com.ralvera.GeneralUtils;

/**
 * Async data dao
 * Wrapper for data persister which make operations asynchronous with ListeningExecutorService
 * @param <T> dao data type
 */
public class AsyncPersister<T> {
    private final Persister<T> delegate;
    protected final ListeningExecutorService executor;

    /**
     * Wraps delegate dao with class which makes all operations asynchronous using supplied executor service
     * @param delegate dao to be wrapped
     * @param executor ListeningExecutorService to be used for asynchronous execution
     * @param <T> dao data type
     * @return wrapper object
     */
    public static <T> AsyncPersister<T> of(Persister<T> delegate, ListeningExecutorService executor) {
        return new AsyncPersister<T>(delegate, executor);
    }

    /**
     * Wraps delegate dao with class which makes all operations asynchronous using executor service from MoreExecutors.sameThreadExecutor()
     * @param delegate dao to be wrapped
     * @param <T> dao data type
     * @return wrapper object
     */
    public static <T> AsyncPersister<T> of(Persister<T> delegate) {
        return of(delegate, MoreExecutors.newDirectExecutorService());
    }

    /**
     * Each call submits the same shared RestoreTask, which keeps no state, so reusing it across
     * concurrent calls is fine.
     */
    public ListenableFuture<Iterable<T>> restore() {
        return executor.submit(restoreTask);
    }

    /**
     * The task captures the caller's iterable without copying it, so a lazy or mutable one is read
     * only when the executor runs the task.
     */
    public ListenableFuture<Void> overwrite(final Iterable<? extends T> data) {
        // The Runnable overload completes the future with GeneralUtils.nullVoid, and any exception thrown by
        // the delegate surfaces through the future rather than to the caller.
        return executor.submit(new Runnable() {
            @Override public void run() {
                delegate.overwrite(data);
            }
        }, GeneralUtils.nullVoid);
    }

    public ListenableFuture<Void> putUpdate(final Iterable<? extends T> data) {
        return executor.submit(new Runnable() {
            @Override public void run() {
                delegate.putUpdate(data);
            }
        }, GeneralUtils.nullVoid);
    }

    public ListenableFuture<Void> cleanup() {
        return executor.submit(cleanupTask);
    }

    public ListenableFuture<Void> remove(final Iterable<? extends T> data) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                delegate.remove(data);
            }
        }, GeneralUtils.nullVoid);
    }

    /**
     * Both task instances are created once per wrapper and hold no per-call data, so submit can
     * reuse them.
     */
    private final RestoreTask restoreTask = new RestoreTask();
    private class RestoreTask implements Callable<Iterable<T>> {
        @Override public Iterable<T> call() {
            return delegate.restore();
        }
    }

    private final CleanupTask cleanupTask = new CleanupTask();
    private class CleanupTask implements Callable<Void> {
        @Override public Void call() {
            delegate.cleanup();
            return GeneralUtils.nullVoid;
        }
    }

    /**
     * With the single-argument factory the executor runs tasks in the calling thread, so every
     * returned future is already complete when returned.
     */
    public AsyncPersister(Persister<T> delegate, ListeningExecutorService executor) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override public String toString() {
        return "AsyncPersister.of(" + delegate + ") with executor " + executor;
    }

    public Persister<T> getDelegate() {
        return delegate;
    }
}
