/*
 * A single no-argument, no-result action that whoever holds it can run.
 */
package com.ralvera;

public interface Callback {
    void call();
}
