/*
 * Declares a callback that reports a Throwable with a message format.
 */
package com.ralvera;

public interface ErrorHandler {
    <T extends Throwable> void error(String messageFormat, T err);
}
