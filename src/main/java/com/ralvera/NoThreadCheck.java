/*
 * Thread checker that accepts every thread; checkThread does nothing.
 */
package com.ralvera;

public final class NoThreadCheck implements ThreadChecker {
    @Override
    public final void checkThread() {
    }
}
