package com.ralvera.utils;

import lombok.SneakyThrows;

/**
 * Debug builds: rethrows each intercepted error, so that it is not missed.
 */
public class SneakyErrorInterceptor implements ErrorInterceptor {
    @Override
    @SneakyThrows
    public void handleError(String message, Throwable error) {
        throw error;
    }
}
