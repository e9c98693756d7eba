/*
 * Combines two objects into one ProgressFuture. Every future method (addListener, cancel, get,
 * isDone and isCancelled) goes to futureDelegate, while observer registration goes to
 * progressObservable. ProgressFutures uses it to pair a transformed future with the progress
 * source of its input.
 */
package com.ralvera;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;

public final class ProgressFutureDelegate<V> implements ProgressFuture<V> {

    @NonNull
    private final ListenableFuture<V> futureDelegate;
    @NonNull
    private final ProgressObservable progressObservable;

    public ProgressFutureDelegate(@NonNull ListenableFuture<V> futureDelegate,
            @NonNull ProgressObservable progressObservable)
    {
        this.futureDelegate = futureDelegate;
        this.progressObservable = progressObservable;
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        futureDelegate.addListener(runnable, executor);
    }

    @Override
    public final boolean addObserver(Observer<Progress> observer) {
        return progressObservable.addObserver(observer);
    }

    @Override
    public final boolean removeObserver(Observer<Progress> observer) {
        return progressObservable.removeObserver(observer);
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return futureDelegate.cancel(mayInterruptIfRunning);
    }

    @Override
    public final V get() throws InterruptedException, ExecutionException {
        return futureDelegate.get();
    }

    @Override
    public final V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException
    {
        return futureDelegate.get(timeout, unit);
    }

    @Override
    public final boolean isCancelled() {
        return futureDelegate.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return futureDelegate.isDone();
    }
}
