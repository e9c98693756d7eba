package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * The app's future helpers; the Guava-named ones delegate to Guava's Futures on the calling thread.
 * An "empty" future is a cancelled one: callers test it with isCancelled().
 */
public final class Futures {
    private static final Logger LOG = LoggerFactory.getLogger(Futures.class);

    private Futures() {
    }

    public static <V> ListenableFuture<V> immediateFuture(V value) {
        return com.google.common.util.concurrent.Futures.immediateFuture(value);
    }

    public static <V> ListenableFuture<V> immediate(V value) {
        return immediateFuture(value);
    }

    public static <V> ListenableFuture<V> immediateNullFuture() {
        return immediateFuture(null);
    }

    public static ListenableFuture<Void> immediateVoidFuture() {
        return immediateFuture(null);
    }

    public static <V> ListenableFuture<V> noResult() {
        return immediateFuture(null);
    }

    public static <V> ListenableFuture<V> immediateFailedFuture(Throwable t) {
        return com.google.common.util.concurrent.Futures.immediateFailedFuture(t);
    }

    public static <V> ListenableFuture<V> immediateFailure(Throwable t) {
        return immediateFailedFuture(t);
    }

    public static <V> ListenableFuture<V> failed(Throwable t) {
        return immediateFailedFuture(t);
    }

    public static <V> ListenableFuture<V> failed() {
        return immediateFailedFuture(new IllegalStateException("Not connected"));
    }

    public static <V> ListenableFuture<V> empty() {
        return com.google.common.util.concurrent.Futures.immediateCancelledFuture();
    }

    public static <V> ListenableFuture<V> emptyFuture() {
        return empty();
    }

    public static <I, O> ListenableFuture<O> transform(ListenableFuture<I> input, Function<? super I, ? extends O> function) {
        return com.google.common.util.concurrent.Futures.transform(input, function, MoreExecutors.directExecutor());
    }

    public static <I, O> ListenableFuture<O> map(ListenableFuture<I> input, Function<? super I, ? extends O> function) {
        return transform(input, function);
    }

    public static <I, O> ListenableFuture<O> transform(ListenableFuture<I> input, Function<? super I, ? extends O> function, Executor executor) {
        return com.google.common.util.concurrent.Futures.transform(input, function, executor);
    }

    public static <I, O> ListenableFuture<O> transformOn(ListenableFuture<I> input, Function<? super I, ? extends O> function, Executor executor) {
        return transform(input, function, executor);
    }

    public static ListenableFuture<Void> toVoid(ListenableFuture<?> input) {
        return transform(input, Functions.<Void>constant(null));
    }

    public static <I, O> ListenableFuture<O> transformAsync(ListenableFuture<I> input, AsyncFunction<? super I, ? extends O> function) {
        return com.google.common.util.concurrent.Futures.transformAsync(input, function, MoreExecutors.directExecutor());
    }

    public static <I, O> ListenableFuture<O> chain(ListenableFuture<I> input, AsyncFunction<? super I, ? extends O> function) {
        return transformAsync(input, function);
    }

    public static <I, O> ListenableFuture<O> chainOn(ListenableFuture<I> input, AsyncFunction<? super I, ? extends O> function, Executor executor) {
        return com.google.common.util.concurrent.Futures.transformAsync(input, function, executor);
    }

    public static <V> ListenableFuture<V> dereference(ListenableFuture<? extends ListenableFuture<? extends V>> nested) {
        return transformAsync(nested, new AsyncFunction<ListenableFuture<? extends V>, V>() {
            @Override
            public ListenableFuture<V> apply(ListenableFuture<? extends V> inner) {
                @SuppressWarnings("unchecked")
                ListenableFuture<V> result = (ListenableFuture<V>) inner;
                return result;
            }
        });
    }

    public static <V> ListenableFuture<V> flatten(ListenableFuture<? extends ListenableFuture<? extends V>> nested) {
        return dereference(nested);
    }

    public static <V> ListenableFuture<V> unwrap(ListenableFuture<? extends ListenableFuture<? extends V>> nested) {
        return dereference(nested);
    }

    public static <V> ListenableFuture<List<V>> allAsList(Iterable<? extends ListenableFuture<? extends V>> futures) {
        return com.google.common.util.concurrent.Futures.allAsList(futures);
    }

    @SafeVarargs
    public static <V> ListenableFuture<List<V>> allAsList(ListenableFuture<? extends V>... futures) {
        return com.google.common.util.concurrent.Futures.allAsList(futures);
    }

    public static <V> ListenableFuture<List<V>> combine(Iterable<? extends ListenableFuture<? extends V>> futures) {
        return allAsList(futures);
    }

    public static <V> ListenableFuture<V> toListenable(Future<V> future) {
        return future instanceof ListenableFuture ? (ListenableFuture<V>) future : JdkFutureAdapters.listenInPoolThread(future);
    }

    public static <V> ListenableFuture<V> wrap(Future<V> future) {
        return toListenable(future);
    }

    public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        com.google.common.util.concurrent.Futures.addCallback(future, callback, MoreExecutors.directExecutor());
    }

    public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        com.google.common.util.concurrent.Futures.addCallback(future, callback, executor);
    }

    public static <V> void addSameThreadCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        addCallback(future, callback);
    }

    public static <V> ListenableFuture<V> logFailure(ListenableFuture<V> future) {
        addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.error("Background task failed", t);
            }
        });
        return future;
    }
}
