package com.ralvera.utils.concurrent;

import com.ralvera.ThreadAssertion;
import com.ralvera.ThreadChecker;

/**
 * Fails when checked from any thread other than the one it was made for (no check for a null thread).
 */
public final class CurrentThreadAssertion implements ThreadingAssertion {
    private final ThreadChecker checker;

    private CurrentThreadAssertion(ThreadChecker checker) {
        this.checker = checker;
    }

    public static ThreadingAssertion create(Thread thread) {
        return new CurrentThreadAssertion(ThreadAssertion.of(thread));
    }

    @Override
    public void check() {
        checker.checkThread();
    }
}
