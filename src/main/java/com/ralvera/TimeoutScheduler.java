/*
 * Schedules three kinds of timers on a shared scheduled executor: one-shot delayed tasks,
 * keep-alive timeouts and tasks repeated every second. Each kind is an ObservableRegistry whose
 * source function turns a registered listener into a scheduled future. Callers add or remove an
 * entry by wrapping the same Runnable again. A stopwatch measures time from the first periodic
 * registration. Every public method is synchronized, which guards the shared delay fields and the
 * started flag.
 */
package com.ralvera;

import com.ralvera.ObservableRegistry.Listener;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public class TimeoutScheduler {

    private static final Logger LOG = LoggerFactory.getLogger(TimeoutScheduler.class);

    private final ListeningScheduledExecutorService scheduler;
    private final Stopwatch stopwatch = new Stopwatch();
    /**
     * The registries are built before the constructor assigns scheduler, and their mappers read
     * scheduler only when they run.
     */
    private final DelayedTask delayed = new DelayedTask();
    private final KeepAliveTimeoutTask keepAlive = new KeepAliveTimeoutTask();
    private final PeriodicTask periodic = new PeriodicTask();

    private boolean started;

    public TimeoutScheduler(ListeningScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized long elapsed() {
        return stopwatch.elapsed();
    }

    public synchronized void removeDelayed(Runnable runnable) {
        delayed.unregister(Listener.of(runnable));
    }

    public synchronized void postDelayed(Runnable runnable, int time) {
        // A zero or negative time means 60000 ms. Example: postDelayed(r, 1500) waits 1500 ms,
        // while postDelayed(r, 0) waits 60000 ms. The delay is one shared field, set just before
        // each registration.
        delayed.delayMs = (time > 0 ? time : 60000);
        delayed.register(Listener.of(runnable));
    }

    public synchronized void keepAlive(boolean paused, Runnable runnable) {
        // With the flag true the action waits 7000 ms; with it false the mapper adds 60000, giving
        // 67000 ms.
        keepAlive.timeoutMs = 7000;
        keepAlive.register(KeepAliveTask.of(paused, runnable));
    }

    /**
     * The stopwatch starts on the first periodic registration only and is reset by stopPeriodic.
     */
    public synchronized void startPeriodic(Runnable runnable) {
        if (!started) {
            stopwatch.start();
            started = true;
        }

        periodic.register(Listener.of(runnable));
    }

    public synchronized void removeKeepAlive(boolean paused, Runnable runnable) {
        // The task to remove is built afresh, so it can only match by equality, which includes the
        // flag; pass the same flag used in keepAlive.
        keepAlive.unregister(KeepAliveTask.of(paused, runnable));
    }

    public synchronized void stopPeriodic(Runnable runnable) {
        periodic.unregister(Listener.of(runnable));
        stopwatch.reset();
        started = false;
    }

    final class PeriodicTask extends ObservableRegistry<Listener> {

        private final Function<Listener, ListenableFuture<Object>> periodicMapper = new Function<Listener, ListenableFuture<Object>>() {
            @Override
            public ListenableFuture<Object> apply(Listener listener) {
                // The first run comes after 1000 ms, then every 1000 ms until its future is
                // cancelled.
                return (ListenableFuture) scheduler.scheduleAtFixedRate(listener.action, 1000L, 1000L, TimeUnit.MILLISECONDS);
            }

        };

        {
            // Runs after the mapper field above is assigned, because initializers run in textual
            // order.
            init();
        }

        @Override
        public Function<Listener, ListenableFuture<Object>> createSource() {
            return periodicMapper;
        }
    }

    final class DelayedTask extends ObservableRegistry<Listener> {

        int delayMs;

        private final Function<Listener, ListenableFuture<Object>> delayedMapper = new Function<Listener, ListenableFuture<Object>>() {
            @Override
            public ListenableFuture<Object> apply(Listener listener) {
                return (ListenableFuture) scheduler.schedule(listener.action, delayMs, TimeUnit.MILLISECONDS);
            }

        };

        {
            init();
        }

        @Override
        public Function<Listener, ListenableFuture<Object>> createSource() {
            return delayedMapper;
        }
    }

    final class KeepAliveTimeoutTask extends ObservableRegistry<KeepAliveTask> {

        int timeoutMs;

        private final Function<KeepAliveTask, ListenableFuture<Object>> keepAliveMapper = new Function<KeepAliveTask, ListenableFuture<Object>>() {
            @Override
            public ListenableFuture<Object> apply(KeepAliveTask listener) {
                long delay = listener.keepAliveFlag ? timeoutMs :( timeoutMs + 60000);
                return (ListenableFuture) scheduler.schedule(listener.action, delay, TimeUnit.MILLISECONDS);
            }
        };

        {
            init();        }

        @Override
        public Function<KeepAliveTask, ListenableFuture<Object>> createSource() {
            return keepAliveMapper;
        }
    }

    /**
     * Equality covers the superclass fields and keepAliveFlag, so the same Runnable with different
     * flags gives two distinct tasks.
     */
    @EqualsAndHashCode(callSuper = true)
    public static final class KeepAliveTask extends Listener {

        final boolean keepAliveFlag;

        private KeepAliveTask(boolean keepAlive, Runnable action) {
            super(action);
            keepAliveFlag = keepAlive;
        }

        public static KeepAliveTask of(boolean keepAlive, Runnable action) {
            return new KeepAliveTask(keepAlive, action);
        }
    }

}
