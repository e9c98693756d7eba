package com.ralvera.utils;

/**
 * Receives the errors that the client catches and does not pass on to its callers.
 */
public interface ErrorInterceptor {
    void handleError(String message, Throwable error);
}
