/*
 * Tracks at most one ListenableFuture at a time and reports its outcome to the abstract onResult
 * as a Try, on the given executor (the main-thread executor by default). Setting a new future
 * cancels the previous one. Each registered callback compares its future with the current field by
 * identity, so results of replaced futures are dropped. The inner Callback clears the field before
 * calling onResult, so hasFuture reads false inside onResult and onResult may start a new future.
 */
package com.ralvera;

import com.ralvera.utils.Try;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.base.Preconditions;

public abstract class CancellableTask<T> implements Clearable {
    private static final Logger log = LoggerFactory.getLogger(CancellableTask.class);

    private ListenableFuture<? extends T> future;

    private final Executor executor;

    /**
     * Hook called after each non-null future is stored and its callback registered; the base body
     * has no visible effect.
     */
    public void onFutureSet(ListenableFuture<? extends T> future) {
        (new Object[1])[0] = future;
    }

    /**
     * Function form of setFuture for chaining, for example in Futures.transform, so each future
     * passing through becomes the tracked one.
     */
    public final FutureSetter<T> futureSetter = new FutureSetter<>();

    public CancellableTask() {
        this(MainThreadExecutor.getInstance());
    }

    public CancellableTask(Executor executor) {
        // A null executor throws NullPointerException here rather than when the first result
        // arrives.
        this.executor = Preconditions.checkNotNull(executor); // ensure we have executor
    }

    private final Callback callback = new Callback();

    public abstract void onResult(Try<T> result);

    public final class FutureSetter<U extends T> implements Function<ListenableFuture<U>, ListenableFuture<U>> {
        @Override
        public ListenableFuture<U> apply(ListenableFuture<U> future) {
            return setFuture(future);
        }
    }

    /**
     * A null argument is returned as is and leaves the current future running and tracked.
     */
    public final <U extends T> ListenableFuture<U> setFuture(ListenableFuture<U> future) {
        if (future != null) {
            cancelCurrent();
            this.future  = future;
            Futures.addCallback(future, new FutureCallback<U>() {
                @Override
                public void onSuccess(U result) {
                    // If another setFuture happened in the meantime, this result belongs to a
                    // replaced future and is ignored.
                    if (CancellableTask.this.future == future) callback.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (CancellableTask.this.future == future) callback.onFailure(t);
                }
            }, executor);
            onFutureSet(future);
        }

        return future;
    }

    @Override
    public final void clear() {
        cancelCurrent();
    }

    public final boolean hasFuture() {
        return future != null;
    }

    /**
     * The field is not nulled, so the cancelled future's callback still matches it and onResult
     * receives a failure holding a CancellationException.
     */
    public final void cancelCurrent() {
        if (future != null) try {
            future.cancel(true);
        } catch (CancellationException e) {
            log.debug("Tried to cancel operation that is already cancelled", e);
        }
    }

    public static <T> CancellableTask<T> createNoOp() {
        return new CancellableTask<T>() {
            @Override
            public final void onResult(Try<T> result) {
                (new Object[1])[0] = result;
            }
        };
    }

    final class Callback implements FutureCallback<T> {

        @Override
        public void onSuccess(T result) {
            // Cleared before onResult so that hasFuture is false while the result is handled.
            future = null;
            CancellableTask.this.onResult(Try.success(result));
        }

        @Override
        public void onFailure(Throwable t) {
            log.warn("Failure, ", t);
            future = null;
            CancellableTask.this.onResult(Try.<T>failure(t));
        }
    }


}
