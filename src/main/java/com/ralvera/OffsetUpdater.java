/*
 * Accepts a server timestamp so that a clock can recompute its offset.
 */
package com.ralvera;

public interface OffsetUpdater {
    void updateOffset(long serverTime);
}
