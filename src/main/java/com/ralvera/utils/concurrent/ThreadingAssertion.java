/*
 * Declares one check() method with no arguments and no result.
 */
package com.ralvera.utils.concurrent;

public interface ThreadingAssertion {
    void check();
}
