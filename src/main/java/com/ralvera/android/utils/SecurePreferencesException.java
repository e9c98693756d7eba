/*
 * A checked exception that only wraps the cause it is built with.
 */
package com.ralvera.android.utils;

public class SecurePreferencesException extends Exception {
    public SecurePreferencesException(Throwable throwable) {
        super(throwable);
    }
}
