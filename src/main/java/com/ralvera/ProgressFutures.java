/*
 * Static helpers that build ProgressFutures: they chain futures with Guava's Futures while keeping
 * a progress source attached, and they create futures that are already complete. Chained results
 * are ProgressFutureDelegate pairs of the mapped future and a progress source, which is either the
 * input itself or a relay that is hooked up once an inner future arrives.
 */
package com.ralvera;

import com.google.common.util.concurrent.MoreExecutors;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.Futures;

public final class ProgressFutures {

    /**
     * Flattens a future of a ProgressFuture. Observers can be added to the result before the inner
     * future exists because they register on the relay, which starts receiving the inner future's
     * progress only once the outer future succeeds.
     */
    public static <T> ProgressFuture<T> fromFuture(ListenableFuture<? extends ProgressFuture<T>> future) {

        final ProgressRelay listeners = new ProgressRelay();

        // Progress of the inner future is relayed to the observers of the returned one.
        ListenableFuture<T> mapped = Futures.transformAsync(future, new AsyncFunction<ProgressFuture<T>, T>() {
            @Override
            public ListenableFuture<T> apply(ProgressFuture<T> input) {
                input.addObserver(listeners);
                return input;
            }
        });

        return new ProgressFutureDelegate<T>(mapped, listeners);
    }

    /**
     * Maps a plain future to a ProgressFuture through function, then flattens the nested result
     * with fromFuture.
     */
    public static <T, V> ProgressFuture<V> transform(ListenableFuture<T> future,
            Function<? super T, ? extends ProgressFuture<V>> function)
    {
        return fromFuture(Futures.transform(future, function));
    }

    public static <T, V> ProgressFuture<V> transform(ProgressFuture<T> input,
            Function<? super T, ? extends V> function, Executor executor)
    {
        // Progress observers on the result attach to input, so they see the input's progress and
        // not the function's work.
        ListenableFuture<V> mapped = Futures.transform(input, function, executor);
        return new ProgressFutureDelegate<V>(mapped, input);
    }

    public static <T, V> ProgressFuture<V> transformAsync(ProgressFuture<T> input,
            AsyncFunction<? super T, ? extends V> function)
    {
        // The async function runs on the thread that completes input. Observers still attach to
        // input, so progress of the future the function returns is not relayed.
        ListenableFuture<V> mapped = Futures.transformAsync(input, function, MoreExecutors.directExecutor());
        return new ProgressFutureDelegate<V>(mapped, input);
    }

    /**
     * Base for futures that are complete from creation: isDone is true, cancel fails and
     * isCancelled is false.
     */
    static abstract class AbstractImmediateFuture<V> implements ProgressFuture<V> {
        private static final Logger LOG = LoggerFactory.getLogger(AbstractImmediateFuture .class);

        private final ProgressRelay listeners = new ProgressRelay();

        @Override
        public final void addListener(Runnable runnable, Executor executor) {
            ArgumentChecks.checkNotNull(runnable, "Runnable was null.");
            ArgumentChecks.checkNotNull(executor, "Executor was null.");

            try {
                // Listeners run at once because the future is already done. A RuntimeException
                // from the executor, such as a rejection, is logged instead of being thrown to the
                // caller.
                executor.execute(runnable);
            } catch (RuntimeException e) {
                LOG.error("RuntimeException while executing runnable {} with executor {}. {}",
                        runnable, executor, GeneralUtils.describeThrowable(e));
            }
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
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public abstract V get() throws ExecutionException;

        @Override
        public V get(long timeout, TimeUnit unit)
        throws ExecutionException {
            // The timeout is ignored after the null check, because the value is already available.
            ArgumentChecks.checkNotNull(unit);
            return get();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
    }

    static final class ImmediateSuccess<V> extends AbstractImmediateFuture<V> {
        private final V value;

        public ImmediateSuccess(V value) {
            this.value = value;
        }

        @Override
        public final V get() {
            return this.value;
        }
    }

    static final class ImmediateFailure<V> extends AbstractImmediateFuture<V> {
        private final Throwable exception;

        public ImmediateFailure(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public final V get() throws ExecutionException {
            // Each get() throws a new ExecutionException whose cause is the stored throwable.
            throw new ExecutionException(this.exception);
        }
    }

    public static <V> ProgressFuture<V> immediateValue(V value) {
        return new ImmediateSuccess<V>(value);
    }

    public static <V> ProgressFuture<V> immediateFailure(Throwable exception) {
        return new ImmediateFailure<V>(exception);
    }
}
