package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the crash reporting service: reports, keys and user data go to the log only.
 */
public final class ErrorReporter {
    private static final Logger LOG = LoggerFactory.getLogger(ErrorReporter.class);

    public ErrorReporter() {
    }

    public static void report(Throwable t) {
        LOG.error("Reported", t);
    }

    public static void report(String key, Object value) {
        // The value is turned into text here, as the crash reporter stores it, not later inside the
        // log appender's lock: a wallet's text takes the wallet's lock, which bitcoinj holds while it
        // logs, and the two threads would wait on each other.
        LOG.info("Reported {}: {}", key, String.valueOf(value));
    }

    public static void log(String message) {
        LOG.info(message);
    }

    public static void setInt(String key, int value) {
        LOG.debug("{} = {}", key, value);
    }

    public static void setValue(String key, Object value) {
        LOG.debug("{} = {}", key, value);
    }

    public static void setUserName(String name) {
        LOG.debug("User name = {}", name);
    }

    public static void setUserIdentifier(Object id) {
        LOG.debug("User identifier = {}", id);
    }
}
