/*
 * Checks which thread is running and reports a mismatch: in debug mode it throws AssertionError,
 * otherwise it logs an error and execution continues.
 */
package com.ralvera;

import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UiThreadAssertions {

    private UiThreadAssertions() {
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * Read once when the class loads, so the WiperApplication instance and its config must already
     * exist, and later config changes are not seen.
     */
    private static final boolean debugMode = WiperApplication.getInstance().getConfig().debugMode;
    private static final Logger log = LoggerFactory.getLogger(UiThreadAssertions.class);

    public static void assertOnUiThread() {
        Thread callerThread = Thread.currentThread();
        boolean onUiThread = MainThreadExecutor.isMainThread(callerThread);
        if (!onUiThread) {
            reportViolation("Expected this code to run on UI thread, but was on " + callerThread.getName());
        }
    }

    public static void assertOffUiThread() {
        Thread callerThread = Thread.currentThread();
        boolean offUiThread = !MainThreadExecutor.isMainThread(callerThread);
        if (!offUiThread) {
            reportViolation("Expected this code to run on non-UI thread, but was on " + callerThread.getName());
        }
    }

    private static void reportViolation(String message) {
        if (debugMode) {
            throw new AssertionError(message);
        } else {
            log.error(message);
        }
    }
}
