/*
 * Runs work on the thread of a Handler's Looper, which for the shared instance is the main thread.
 * Every entry point wraps the task in ResponsivenessRunnable so ResponsivenessPolicy can monitor
 * it. execute also logs escaping exceptions, and runs the task inline instead of queueing it when
 * it is already on that thread. schedule posts a ListenableFutureTask using the task itself as the
 * message token, so the returned DelayedFuture can remove the pending message on cancel.
 */
package com.ralvera;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvera.android.config.ResponsivenessPolicy;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.ListenableFutureTask;

public class MainThreadExecutor implements Executor {

    private static final Logger log = LoggerFactory.getLogger(MainThreadExecutor.class);

    public final Handler handler;

    final Thread mainThread;

    public static boolean isMainThread(Thread thread) {
        return thread == Looper.getMainLooper().getThread();
    }

    private MainThreadExecutor(Handler handler) {
        this.handler = Checks.checkNotNull(handler);
        // Taken from the handler's looper, so execute's inline path matches the thread the handler
        // delivers to.
        mainThread = handler.getLooper().getThread();
    }

    private MainThreadExecutor() {
        this(Looper.getMainLooper());
    }

    private MainThreadExecutor(Looper looper) {
        this(new Handler(looper));
    }

    /**
     * Must stay above threadGuard: static fields initialise in declaration order, and
     * getInstance() returns null before this line has run.
     */
    private static final MainThreadExecutor instance = new MainThreadExecutor();

    public static MainThreadExecutor getInstance() {
        return instance;
    }

    public static final ValueSupplier<MainThreadExecutor> instanceSupplier = new ValueSupplier<MainThreadExecutor>() {
        @Override
        public MainThreadExecutor compute() {
            return instance;
        }
    };

    public static final ThreadChecker threadGuard = ThreadAssertion.of(getInstance().mainThread);

    /**
     * Unlike threadGuard, a wrong thread here is only logged at debug level; nothing is thrown.
     */
    public static final ThreadChecker threadAssertion = new ThreadChecker() {
        @Override
        public void checkThread() {
            Thread callerThread = Thread.currentThread();
            if (callerThread != getInstance().mainThread) {
                AssertionError error = new AssertionError("Current thread is not main thread:" + callerThread);
                log.debug("Threading: {}", GeneralUtils.describeThrowable(error));
            }
        }
    };

    public final void post(Runnable runnable) {
        handler.post(ResponsivenessRunnable.wrap(runnable));
    }

    public final void postDelayed(Runnable runnable, long delay, TimeUnit timeScale) {
        handler.postDelayed(ResponsivenessRunnable.wrap(runnable), timeScale.toMillis(delay));
    }

    public final ScheduledFuture<?> schedule(@Nonnull Runnable runnable, long delay, TimeUnit timeScale) {

        ListenableFutureTask<?> future = ListenableFutureTask.create(runnable, GeneralUtils.nullVoid);
        // The future doubles as the message token, so cancel can remove exactly this callback. The
        // time is on the uptime clock, which does not advance in deep sleep, so a 5-second delay
        // can take longer in wall time.
        handler.postAtTime(ResponsivenessRunnable.wrap(future), future, SystemClock.uptimeMillis() + timeScale.toMillis(delay));

        return new DelayedFuture<>(future, delay, timeScale);
    }

    public final void postDelayedOneSecond(Runnable runnable) {
        postDelayed(runnable, 1L, TimeUnit.SECONDS);
    }

    @Override
    public void execute(@Nonnull Runnable runnable) {
        // Exception logging wraps the monitored runnable, so failures are logged and still
        // propagate. On the main thread the task finishes before execute returns; from any other
        // thread it is queued and execute returns at once.
        Runnable decorated = ExceptionLoggingRunnable.wrap(ResponsivenessRunnable.wrap(runnable));
        if (Thread.currentThread() == mainThread) {
            decorated.run();
        } else {
            handler.post(decorated);
        }
    }

    static class ResponsivenessRunnable implements Runnable {

        private static final Logger log = LoggerFactory.getLogger(ResponsivenessRunnable.class);
        private final Runnable runnable;
        private final ResponsivenessPolicy.Violation violation;

        private ResponsivenessRunnable(Runnable runnable) {
            // The Violation is created when the task is wrapped, before it runs.
            this.violation = new ResponsivenessPolicy.Violation();
            this.runnable = runnable;
        }

        public static ResponsivenessRunnable wrap(Runnable runnable) {
            return new ResponsivenessRunnable(runnable);
        }

        @Override
        public void run() {
            ResponsivenessPolicy.runMonitored(runnable, violation);
        }
    }

    static class ExceptionLoggingRunnable implements Runnable {

        private static final Logger log = LoggerFactory.getLogger(ExceptionLoggingRunnable.class);

        private final Runnable runnable;

        private ExceptionLoggingRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public static ExceptionLoggingRunnable wrap(Runnable runnable) {
            return new ExceptionLoggingRunnable(runnable);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error("Failure: {}", GeneralUtils.describeThrowable(e));
                // Rethrowing a caught Exception compiles without a throws clause because run() can
                // only throw unchecked exceptions here. Errors pass through unlogged.
                throw e;
            }
        }
    }

    final class DelayedFuture<T> implements ScheduledFuture<T> {

        private final ListenableFutureTask<T> future;
        private final long delay;
        private final TimeUnit unit;

        public DelayedFuture(ListenableFutureTask<T> future, long delay, TimeUnit unit) {
            this.future = future;
            this.delay = delay;
            this.unit = unit;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Converts the delay given at scheduling time. Example: 2 SECONDS requested in
            // MILLISECONDS gives 2000.
            return unit.convert(delay, this.unit);
        }

        @Override
        public int compareTo(Delayed other) {
            if (this == other) {
                return 0;
            } else {
                return GeneralUtils.compareLongs(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Removing the queued message keeps the handler from running a cancelled task. A
            // repeated call skips both steps and still returns true.
            if (!future.isCancelled()) {
                handler.removeCallbacksAndMessages(future);
                future.cancel(mayInterruptIfRunning);
            }
            return isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }
    }
}
