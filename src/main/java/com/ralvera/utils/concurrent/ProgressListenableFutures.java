package com.ralvera.utils.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.ProgressObservable;
import com.ralvera.utils.observers.ProgressObservableSupport;
import com.ralvera.utils.observers.ProgressObserver;

import java.util.concurrent.Executor;

/**
 * Factories of progress listenable futures: immediate ones report no progress, transformed ones
 * report the progress of their input.
 */
public final class ProgressListenableFutures {
    private ProgressListenableFutures() {
    }

    public static <V> ProgressListenableFuture<V> immediateFuture(V value) {
        return new Delegate<V>(Futures.immediateFuture(value), new ProgressObservableSupport());
    }

    public static <V> ProgressListenableFuture<V> immediateFailedFuture(Throwable t) {
        return new Delegate<V>(Futures.<V>immediateFailedFuture(t), new ProgressObservableSupport());
    }

    public static <I, O> ProgressListenableFuture<O> transform(ProgressListenableFuture<I> input,
            Function<? super I, ? extends O> function, Executor executor) {
        return new Delegate<O>(Futures.transform(input, function, executor), input);
    }

    private static final class Delegate<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V>
            implements ProgressListenableFuture<V> {
        private final ProgressObservable progress;

        Delegate(ListenableFuture<V> future, ProgressObservable progress) {
            super(future);
            this.progress = progress;
        }

        @Override public boolean addProgressObserver(ProgressObserver observer) {
            return progress.addProgressObserver(observer);
        }

        @Override public boolean removeProgressObserver(ProgressObserver observer) {
            return progress.removeProgressObserver(observer);
        }
    }
}
