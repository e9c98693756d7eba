/*
 * Wraps a listening scheduled executor so that a task first runs after one BackOff interval.
 * Whenever the task throws or its returned future fails, it runs again after the next interval.
 * Each request builds one task object that is both the Runnable handed to the executor and the
 * FutureCallback for its own outcome. start() schedules it, run() calls the user task, and success
 * completes a SettableFuture that the caller gets back. Cancelling that future stops further
 * attempts because each run checks it first, and the other executor calls go straight to the
 * wrapped executor.
 */
package com.ralvera.utils.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Try;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.BackOff;
import com.ralvera.ForwardingListeningScheduledExecutorService;
import com.ralvera.GeneralUtils;

// Runs tasks after the back-off's intervals and retries failed runs until they succeed.
public class ScheduledBackOffExecutor extends ForwardingListeningScheduledExecutorService implements ListeningScheduledExecutorService {
    private static final Logger log = LoggerFactory.getLogger(ScheduledBackOffExecutor.class);

    /**
     * The wrapped executor; every attempt of every task is scheduled on it, and the forwarding
     * base class reaches it through getDelegate().
     */
    private final ListeningScheduledExecutorService executor;

    @Override
    protected ListeningScheduledExecutorService getDelegate() {
        return executor;
    }

    /**
     * Completes the future with GeneralUtils.nullVoid once a run of the Runnable ends without
     * throwing.
     */
    public ListenableFuture<Void> schedule(Runnable task, BackOff timer) {
        return schedule(toCallable(task, GeneralUtils.nullVoid), timer);
    }

    public <T> ListenableFuture<T> schedule(Runnable task, final T result, BackOff timer) {
        return schedule(toCallable(task, result), timer);
    }

    /**
     * Synchronous form: an attempt succeeds when call() returns, and that return value completes
     * the future; a thrown exception leads to another scheduled run.
     */
    public <T> ListenableFuture<T> schedule(Callable<T> task, BackOff backOffTimer) {
        return ScheduledBackOffSyncTask.wrap(task, backOffTimer, executor).start().result;
    }

    /**
     * Asynchronous form: call() only starts the work and the attempt's outcome is the future it
     * returns, so a failed future is retried just like a thrown exception.
     */
    public <T> ListenableFuture<T> scheduleAsync(Callable<ListenableFuture<T>> task, BackOff timer) {
        return ScheduledBackOffAsyncTask.wrap(task, timer, executor).start().result;
    }

    /**
     * Adapts a Runnable to a Callable that runs it and then returns the same given value on each
     * call, so the Runnable overloads reuse the Callable path.
     */
    private static <T> Callable<T> toCallable(final Runnable task, final T resultValue) {
        return new Callable<T>() {
            @Override
            public T call() {
                task.run();
                return resultValue;
            }
        };
    }

    private ScheduledBackOffExecutor(ListeningScheduledExecutorService executor) {
        this.executor = executor;
    }

    public static ScheduledBackOffExecutor decorate(ListeningScheduledExecutorService executor) {
        return new ScheduledBackOffExecutor(executor);
    }

    /**
     * T is the caller's result type and U is what the user task returns, which is T for sync tasks
     * and a ListenableFuture of T for async ones; subclasses only decide how a U becomes success
     * or failure.
     */
    private static abstract class ScheduledBackOffTask<T, U> implements FutureCallback<T>, Runnable {
        /**
         * Handed back to the caller; it is set on success, and its cancelled flag is polled at the
         * start of each run.
         */
        private final SettableFuture<T> result = SettableFuture.create();
        private final Callable<U> userDefinedTask;
        private final BackOff backOffTimer;
        private final ScheduledExecutorService executorService;

        public ScheduledBackOffTask(Callable<U> userDefinedTask, BackOff backOffTimer, ScheduledExecutorService executorService) {
            this.userDefinedTask = userDefinedTask;
            this.backOffTimer = backOffTimer;
            this.executorService = executorService;
        }

        @Override
        public final void run() {
            // A caller who cancelled the returned future ends the retry chain here, since this
            // path schedules no new run.
            if (result.isCancelled()) {
                CodeStyle.noop();
            } else {
                tryToRunUserTask();
            }
        }

        private void tryToRunUserTask() {
            // The outcome of call() is held as a Try; an error goes to onFailure and a new run,
            // while a value goes to the subclass.
            Try<U> userTaskResult = Try.of(userDefinedTask);

            if (userTaskResult.isFailure()) {
                Throwable error = userTaskResult.getError();
                log.warn("I can't correctly report all errors yet, but got one now: ", error);
                onFailure(error);
            } else {
                handleTaskResult(userTaskResult.get());
            }
        }

        /**
         * Schedules the first attempt after one back-off interval, so even the first run is
         * delayed, then returns this so the caller can read result.
         */
        public ScheduledBackOffTask<T, U> start() {
            scheduleNextRun();

            return this;
        }

        // A BackOff always has a next interval, so a failed run is always scheduled again.
        private void scheduleNextRun() {
            // Interval and unit are read from the BackOff at each scheduling, so the BackOff
            // decides every delay.
            executorService.schedule(this, backOffTimer.getInterval(), backOffTimer.getTimeUnit());
        }

        @Override
        public final void onSuccess(T result) {
            // Completes the caller's future with the successful attempt's value; nothing schedules
            // a further run after this.
            this.result.set(result);
        }

        @Override
        public final void onFailure(Throwable t) {
            // Both a thrown exception and a failed async future end here; the error is not passed
            // on, and the caller's future stays pending until a later run succeeds.
            scheduleNextRun();
        }

        protected abstract void handleTaskResult(U taskResult);
    }

    private static class ScheduledBackOffAsyncTask<T> extends ScheduledBackOffTask<T, ListenableFuture<T>> {
        public ScheduledBackOffAsyncTask(Callable<ListenableFuture<T>> userDefinedTask, BackOff backOffTimer, ScheduledExecutorService executorService) {
            super(userDefinedTask, backOffTimer, executorService);
        }

        public static <T> ScheduledBackOffTask<T, ListenableFuture<T>> wrap(Callable<ListenableFuture<T>> task, BackOff timer, ScheduledExecutorService executor) {
            return new ScheduledBackOffAsyncTask<>(task, timer, executor);
        }

        /**
         * Returns at once without waiting for the future; this run does nothing more.
         */
        protected void handleTaskResult(ListenableFuture<T> taskResult) {
            // onFailure/onSuccess will be called
            Futures.addCallback(taskResult, this);
        }
    }

    private static class ScheduledBackOffSyncTask<T> extends ScheduledBackOffTask<T, T> {
        public ScheduledBackOffSyncTask(Callable<T> userDefinedTask, BackOff backOffTimer, ScheduledExecutorService executorService) {
            super(userDefinedTask, backOffTimer, executorService);
        }

        public static <T> ScheduledBackOffTask<T, T> wrap(Callable<T> task, BackOff timer, ScheduledExecutorService executor) {
            return new ScheduledBackOffSyncTask<>(task, timer, executor);
        }

        /**
         * Any returned value, including null, counts as success right away.
         */
        protected void handleTaskResult(T taskResult) {
            onSuccess(taskResult);
        }
    }
}
