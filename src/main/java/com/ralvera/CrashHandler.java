/*
 * One process-wide handler for uncaught exceptions, installed once. On a crash it logs the
 * throwable, writes a heap dump if an OutOfMemoryError appears anywhere in the cause chain, and
 * runs every registered shutdown hook. It then always passes the crash on to the handler that was
 * the default before install. Hooks are static, so they can be registered before or after install.
 */
package com.ralvera;

import android.content.Context;
import android.os.Debug;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import com.google.common.base.Preconditions;

public final class CrashHandler implements UncaughtExceptionHandler {
    private static final Logger LOG = Loggers.getLogger(CrashHandler.class.getSimpleName(), Markers.fatal);

    /**
     * getAndSet makes install idempotent: a second call cannot wrap the handler around itself,
     * which would log and run hooks twice per crash.
     */
    private static final AtomicBoolean installed = new AtomicBoolean(false);
    /**
     * A copy-on-write set lets hooks be added or removed while the crash path is iterating it.
     * Adding the same hook twice keeps only one entry.
     */
    private static final Set<Runnable> shutdownHooks = new CopyOnWriteArraySet<>();

    private final UncaughtExceptionHandler previousHandler;
    private final String dumpPath;

    private CrashHandler(Context context, UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
        // The dump path is resolved once, at install time, so no storage lookup is needed while
        // the process is crashing.
        this.dumpPath = StorageDirectories.getFilesDirSupplier(context, "dumps").get().getAbsolutePath()
                + File.separator + "memory_dump.hprof";
    }

    public static void install(Context context) {
        if (!installed.getAndSet(true)) {
            // The current default handler is captured before it is replaced; it becomes the target
            // of delegateUncaught.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));

            LOG.info("FatalExceptionLogger is setted up");
        }
    }

    public static void addShutdownHook(Runnable hook) {
        shutdownHooks.add(Preconditions.checkNotNull(hook));
    }

    private void delegateUncaught(Thread thread, Throwable throwable) {
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    public static void removeShutdownHook(Runnable hook) {
        shutdownHooks.remove(hook);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            LOG.error("Application crashed! Reason is: {}", GeneralUtils.describeThrowable(throwable));

            // Walk the cause chain looking for an OutOfMemoryError
            boolean hasOomInCause = false;
            // The whole chain is walked, so a RuntimeException whose cause is an OutOfMemoryError
            // still triggers the dump.
            for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
                if (cause instanceof OutOfMemoryError) {
                    hasOomInCause = true;
                    break;
                }
            }

            if (hasOomInCause) {
                LOG.warn("OOM: Dumping memory to {} ...", dumpPath);
                Debug.dumpHprofData(dumpPath);
            }

            LOG.debug("Invoking shutdown hooks: {}", shutdownHooks.size());

            for (final Runnable hook: shutdownHooks) {
                // Each hook runs inside its own try block, so one failing hook does not stop the
                // hooks after it.
                try {
                    hook.run();
                } catch (final Throwable failureHook) {
                    LOG.error("Shutdown hook " + hook + " failed! Reason is: {}", GeneralUtils.describeThrowable(failureHook));
                }
            }

        } catch (final Throwable failureHandler) {
            LOG.error("Unknown failure while trying to shutdown app: {}", GeneralUtils.describeThrowable(failureHandler));
        } finally {
            // Being in finally, this delegation happens even when logging, the dump or the hook
            // loop throws.
            delegateUncaught(thread, throwable);
        }
    }
}
