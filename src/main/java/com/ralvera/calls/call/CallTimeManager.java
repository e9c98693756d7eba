/*
 * Runs two timers for one call on a shared scheduled executor. The first is a one-shot
 * establishment timeout that runs a termination task after 30 seconds. The second is a duration
 * stopwatch, paired with a notify task that repeats every second. All methods that touch the timer
 * fields are synchronized on the instance, so starts, stops and reads from different threads see
 * consistent state.
 */
package com.ralvera.calls.call;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.StopWatch;

@Slf4j
public class CallTimeManager {

    /**
     * Milliseconds, so 30_000 is 30 seconds.
     */
    public static final int CALL_ESTABLISHMENT_TIMEOUT = 30_000; //ms

    private final ListeningScheduledExecutorService backgroundExecutor;

    private ScheduledFuture<?> callEstablishmentTimer;
    private StopWatch callDurationTimer;
    private ScheduledFuture<?> durationPicker;

    public synchronized void startCallEstablishmentTimer(final BasicWiperCall.CallTerminationTask callTerminationTask) {
        // Stopping does not reset this field to null, so a second start on the same manager only
        // logs a warning.
        if (callEstablishmentTimer == null) {
            callEstablishmentTimer = backgroundExecutor.schedule(callTerminationTask, CALL_ESTABLISHMENT_TIMEOUT,
                    TimeUnit.MILLISECONDS);
        } else {
            log.warn("callEstablishmentTimer is already running");
        }
    }

    public synchronized void stopCallEstablishmentTimer() {
        if (callEstablishmentTimer != null) {
            // Passing true interrupts the termination task if it is already running.
            callEstablishmentTimer.cancel(true);
        }
    }

    public synchronized void startCallDurationTimer(Runnable notifyTask) {
        if (callDurationTimer == null) {
            callDurationTimer = new StopWatch(); // create and start new timer
            callDurationTimer.start();
            // With an initial delay of 0, the notify task runs at once and then every second until
            // stopCallDurationTimer cancels it.
            durationPicker = backgroundExecutor
                    .scheduleAtFixedRate(notifyTask, 0, 1, TimeUnit.SECONDS);
        }
    }

    public synchronized void stopCallDurationTimer() {
        // durationPicker is assigned together with callDurationTimer, so it is non-null here.
        if (callDurationTimer != null) {
            durationPicker.cancel(true);
            callDurationTimer.stop();
        }
    }

    /**
     * Returns 0 before the duration timer starts. After a stop, it returns the frozen elapsed
     * milliseconds.
     */
    public synchronized long getTime() {
        return callDurationTimer == null ? 0L : callDurationTimer.getTime();
    }

    public CallTimeManager(ListeningScheduledExecutorService backgroundExecutor) {
        this.backgroundExecutor = backgroundExecutor;
    }

}
