package com.ralvera;

public final class Exceptions {
    /**
     * Shortcut for creating an {@link UnsupportedOperationException} with the given message.
     * @param msg exception message
     * @return {@link UnsupportedOperationException} instance to be thrown
     */
    public static RuntimeException unsupported(final String msg) {
        // Returned rather than thrown, so callers write throw unsupported(...).
        return new UnsupportedOperationException(msg);
    }
}
