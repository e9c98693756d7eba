package com.ralvera.utils;

/**
 * Markers for code paths: noop() where nothing is to be done, stub() where a path must not be reached.
 */
public final class CodeStyle {
    private CodeStyle() {
    }

    public static void noop(Object... ignored) {
    }

    public static <T> T stub() {
        throw stubException();
    }

    public static <T> T stub(String message) {
        throw stubException(message);
    }

    public static UnsupportedOperationException stubException() {
        return new UnsupportedOperationException();
    }

    public static UnsupportedOperationException stubException(String message) {
        return new UnsupportedOperationException(message);
    }
}
