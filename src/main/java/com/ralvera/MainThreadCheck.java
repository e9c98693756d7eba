/*
 * Thread checker that only logs: when the current thread is named main, it logs at debug level a
 * stack trace of the call, with each trace line prefixed "Threading: ".
 */
package com.ralvera;

import org.slf4j.Logger;

public final class MainThreadCheck implements ThreadChecker {
    private static final Logger LOG = Loggers.getLogger("Threading", Markers.threading);

    @Override
    public final void checkThread() {
        if (StringUtils2.areEqual(Thread.currentThread().getName(), "main")) {
            // The AssertionError is created only to capture the current stack.
            String trace = GeneralUtils.describeThrowable(new AssertionError());
            trace = StringUtils2.replace(trace, "\n", "\nThreading: ");
            LOG.debug("Stacktrace: {}", trace);
        }
    }
}
