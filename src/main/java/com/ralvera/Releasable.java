/*
 * Describes something that can be released and provides NO_OP, a release that does nothing.
 * DeadlineWakeLock wraps another Releasable and, two minutes after it is built, checks on the main
 * thread whether it is still held. If it is, it logs where it was acquired, reports that, and
 * releases itself.
 */
package com.ralvera;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Releasable {
    Releasable NO_OP = new Releasable() {
        @Override public final void release() {
            // NOP
        }
    };

    void release();


    final class DeadlineWakeLock implements Releasable {
        private static final Logger logger = LoggerFactory.getLogger(DeadlineWakeLock.class);

        private final Releasable delegate;
        private final Throwable acquiredAt;
        private boolean held = true;

        public DeadlineWakeLock(Releasable delegate) {
            this.delegate   = delegate;
            // Created at construction so its stack trace records the acquiring call. It is only
            // logged and reported, never thrown.
            this.acquiredAt = new AssertionError("Acquired wakelock was not released");

            Runnable checkHeldTask = new Runnable() {
                @Override public final void run() {
                    if (held) {
                        logger.error("Wakelock was not released after deadline, acquired at {}", ThrowableUtils.describeThrowable(acquiredAt));
                        logger.warn("Auto-releasing wakelock");
                        ErrorReporter.report(acquiredAt);
                        release();
                    }
                }
            };
            // Scheduled once per lock and never cancelled. Releasing before the deadline only
            // makes the check find held false and do nothing.
            MainThreadExecutor.getInstance().schedule(checkHeldTask, 2L, TimeUnit.MINUTES);
        }

        /**
         * held is cleared before the delegate is released, so a pending deadline check skips. The
         * delegate is released on every call, including the call the deadline task makes.
         */
        @Override public final void release() {
            held = false;
            delegate.release();
        }
    }
}
