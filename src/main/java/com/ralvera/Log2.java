package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log2 {
    private static final Logger LOG = LoggerFactory.getLogger(Log2.class);

    private Log2() {
    }

    public static void debug(final String format, final Object... args) {
        LOG.debug(format, args);
    }

    public static void warn(final String format, final Object... args) {
        LOG.warn(format, args);
    }

    public static void error(final String format, final Object... args) {
        LOG.error(format, args);
    }
}
