/*
 * Runs tasks on the calling thread while holding this instance's monitor, so tasks passed to one
 * instance run one at a time. A thread already inside a task may call in again, because Java
 * monitors are reentrant.
 */
package com.ralvera;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

public class SynchronizedExecutor {
    public static SynchronizedExecutor create() {
        // The default instance checks threads with MainThreadCheck, which only logs.
        return new ThreadCheckingExecutor(new MainThreadCheck());
    }

    public <T> T call(ValueSupplier<T> callee) {
        synchronized(this) {
            return callee.compute();
        }
    }

    /** As call(ValueSupplier), for a task that may throw; its exception is rethrown unchecked. */
    public <T> T call(Callable<T> callee) {
        synchronized(this) {
            try {
                return callee.call();
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
        }
    }

    public void execute(Runnable runnable) {
        run(runnable);
    }

    public void run(Runnable runnable) {
        synchronized(this) {
            runnable.run();
        }
    }
}
