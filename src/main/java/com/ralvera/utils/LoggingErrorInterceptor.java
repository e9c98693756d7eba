package com.ralvera.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each intercepted error and goes on.
 */
public class LoggingErrorInterceptor implements ErrorInterceptor {
    private static final Logger log = LoggerFactory.getLogger(LoggingErrorInterceptor.class);

    @Override
    public void handleError(String message, Throwable error) {
        log.error(message, error);
    }
}
