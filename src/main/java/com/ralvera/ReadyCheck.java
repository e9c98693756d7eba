/*
 * A single check of whether something is ready.
 */
package com.ralvera;

public interface ReadyCheck {
    boolean isReady();
}
