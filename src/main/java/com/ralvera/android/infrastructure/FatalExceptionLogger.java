/*
 * Installs, at most once per process, a default uncaught-exception handler that logs the crash and
 * then hands the same exception to the default handler that was set before it. An AtomicBoolean
 * turns any later setup call into a no-op.
 */
package com.ralvera.android.infrastructure;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FatalExceptionLogger implements Thread.UncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(FatalExceptionLogger.class.getSimpleName());
    private static final AtomicBoolean configured = new AtomicBoolean(false);

    private final Thread.UncaughtExceptionHandler previousExceptionHandler;

    private FatalExceptionLogger(final Thread.UncaughtExceptionHandler previousExceptionHandler) {
        this.previousExceptionHandler = previousExceptionHandler;
    }

    public static void setup() {
        // getAndSet returns the old value, so only the first caller on any thread sees false and
        // installs the handler.
        if (!configured.getAndSet(true)) {
            final Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new FatalExceptionLogger(previousExceptionHandler));

            log.info("FatalExceptionLogger is setted up");
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // If logging throws, the previous handler first receives the logging error and then, from
        // finally, the original crash, so it gets called twice.
        try {
            log.error("Application crashed! Reason is: ", ex);
        } catch (final Throwable t) {
            /** Just in case logger fails, handle exception with previous handler */
            handleWithParent(thread, t);
        } finally {
            handleWithParent(thread, ex);
        }
    }

    private void handleWithParent(final Thread thread, final Throwable ex) {
        // With no earlier handler, nothing happens after logging.
        if (previousExceptionHandler != null) {
            previousExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
