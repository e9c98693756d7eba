/*
 * Implements ErrorHandler by logging at error level through SLF4J.
 */
package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingErrorHandler implements ErrorHandler {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingErrorHandler.class);

    @Override
    public <T extends Throwable> void error(final String messageFormat, final T err) {
        // SLF4J treats a trailing Throwable as the exception and prints its stack trace.
        LOG.error(messageFormat, err);
    }
}
