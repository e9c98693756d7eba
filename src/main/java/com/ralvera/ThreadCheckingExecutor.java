/*
 * Runs the thread check before the synchronized call(ValueSupplier) and run. execute reaches run
 * by dispatch, so it is checked too, while call(Callable) is inherited unchanged.
 */
package com.ralvera;

public final class ThreadCheckingExecutor extends SynchronizedExecutor {
    private final ThreadChecker threadChecker;

    public ThreadCheckingExecutor(ThreadChecker threadChecker) {
        this.threadChecker = Checks.notNull(threadChecker);
    }

    @Override
    public final <T> T call(ValueSupplier<T> callee) {
        this.threadChecker.checkThread();
        return super.call(callee);
    }

    @Override
    public final void run(Runnable runnable) {
        this.threadChecker.checkThread();
        super.run(runnable);
    }
}
