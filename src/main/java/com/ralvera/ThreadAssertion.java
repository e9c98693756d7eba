/*
 * Checker bound to one thread: checkThread throws an AssertionError naming both threads when it is
 * called from any other thread, and of() gives a no-op checker for a null thread.
 */
package com.ralvera;

public final class ThreadAssertion implements ThreadChecker {

    private final Thread thread;

    private ThreadAssertion(Thread thread) {
        this.thread = Checks.notNull(thread);
    }

    public static ThreadChecker of(Thread thread) {
        return thread == null ? new NoThreadCheck() : new ThreadAssertion(thread);
    }

    @Override
    public final void checkThread() {
        if (Thread.currentThread() != this.thread) {
            throw new AssertionError("Expected current thread to be " + this.thread + " but it was " + Thread.currentThread());
        }
    }
}
