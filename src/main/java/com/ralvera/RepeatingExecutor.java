/*
 * Scheduled executor that forwards ordinary calls to a wrapped executor and adds
 * scheduleUntilSuccess, which retries a callable until it returns without throwing. Each attempt
 * is a run of an AbstractRepeatingTask on the wrapped executor: run() calls the callable,
 * onFailure logs and schedules another attempt after the back-off interval, and the first
 * successful result is set on the task's SettableFuture, which the caller holds.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.utils.Try;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

public class RepeatingExecutor extends ForwardingListeningScheduledExecutorService implements ListeningScheduledExecutorService {
    private static final Logger LOG = LoggerFactory.getLogger(RepeatingExecutor.class);

    private final ListeningScheduledExecutorService delegate;

    private RepeatingExecutor(ListeningScheduledExecutorService delegate) {
        this.delegate = delegate;
    }

    public static RepeatingExecutor of(ListeningScheduledExecutorService delegate) {
        return new RepeatingExecutor(delegate);
    }

    /**
     * Adapts a Runnable to a Callable that runs it and then returns the fixed value.
     */
    public static <T> Callable<T> toCallable(final Runnable runnable, final T value) {
        return new Callable<T>() {
            @Override
            public final T call() {
                runnable.run();
                return value;
            }
        };
    }

    // Runs the callable and reschedules it after the back-off interval each time it fails.
    public final <T> ListenableFuture<T> scheduleUntilSuccess(Callable<T> callable, BackOff backOff) {
        // Even the first attempt waits one back-off interval, since it is started through
        // scheduleNext rather than run directly.
        AbstractRepeatingTask<T, T> repeatingTask = RepeatingTask.create(callable, backOff, this.delegate);
        repeatingTask.scheduleNext();
        return repeatingTask.future;
    }

    @Override
    protected final ListeningScheduledExecutorService getDelegate() {
        return this.delegate;
    }

    abstract static class AbstractRepeatingTask<T, U> implements FutureCallback<T>, Runnable {
        private final Callable<U> task;
        private final BackOff policy;
        private final ScheduledExecutorService executor;
        /**
         * Completed on the first success. Cancelling it stops further attempts, because run()
         * checks it before calling the task.
         */
        final SettableFuture<T> future = SettableFuture.create();

        public AbstractRepeatingTask(Callable<U> task, BackOff policy,
                ScheduledExecutorService executor)
        {
            this.task = task;
            this.policy = policy;
            this.executor = executor;
        }

        private String taskName() {
            return task.getClass().getName();
        }

        @Override
        public final void onSuccess(T result) {
            this.future.set(result);
        }

        @Override
        public final void onFailure(Throwable throwable) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Got error on running user task {} : {}", taskName(), GeneralUtils.describeThrowable(throwable));
            }
            // Every failure schedules another attempt, so retries stop only on success or when the
            // future is cancelled.
            this.scheduleNext();
        }

        final boolean scheduleNext() {
            // The interval and unit are read from the policy again before each scheduling. The
            // ScheduledFuture returned by schedule is not kept, so a pending attempt still fires
            // after cancellation and then exits at the isCancelled check.
            int interval = this.policy.getInterval();
            TimeUnit unit = policy.getTimeUnit();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Firing next run of task {} is scheduled in {} {}", taskName(), interval, unit.name());
            }
            this.executor.schedule(this, interval, unit);
            return true;
        }

        protected abstract void onResult(U result);

        @Override
        public final void run() {
            if (!this.future.isCancelled()) {
                // Try.of runs the task and captures its outcome, so a thrown failure is routed to
                // onFailure instead of out of run().
                Try<U> result = Try.of(this.task);
                if (result.isFailure()) {
                    this.onFailure(result.getFailure());
                } else {
                    this.onResult(result.get());
                }
            }
        }
    }

    /**
     * Passes the callable's result through unchanged as the future's value.
     */
    final static class RepeatingTask<T> extends AbstractRepeatingTask<T, T> {
        private RepeatingTask(Callable<T> task, BackOff policy, ScheduledExecutorService executor) {
            super(task, policy, executor);
        }

        public static <T> AbstractRepeatingTask<T, T> create(Callable<T> task, BackOff policy, ScheduledExecutorService executor) {
            return new RepeatingTask<T>(task, policy, executor);
        }

        @Override
        protected final void onResult(T result) {
            this.onSuccess(result);
        }
    }
}
