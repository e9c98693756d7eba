package com.ralvera;

/**
 * Runs each call under this object's monitor, so calls on the same instance never overlap.
 */
public class SynchronizedExecutor {
    public static SynchronizedExecutor create() {
        // The default instance only logs calls made on the "main" thread; it does not block them.
        return new ThreadCheckingExecutor(new MainThreadCheck());
    }

    public <T> T call(ValueSupplier<T> callee) {
        synchronized(this) {
            return callee.compute();
        }
    }

    public void run(Runnable runnable) {
        synchronized(this) {
            runnable.run();
        }
    }
}
