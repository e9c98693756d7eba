/*
 * Supplies an executor chosen by the calling thread. On the main thread, captured from
 * MainThreadExecutor at construction, it returns the given executor; on any other thread it
 * returns the shared BackgroundExecutors instance. Both candidates are fixed when the supplier is
 * built, and the choice is made again on every get.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;

public final class ThreadAwareSupplier implements Supplier<ListeningExecutorService> {
    private final Thread mainThread;
    private final ListeningExecutorService mainThreadValue;
    private final ListeningExecutorService defaultValue;

    public ThreadAwareSupplier(ListeningExecutorService mainThreadValue) {
        this.mainThread = MainThreadExecutor.getInstance().mainThread;
        this.defaultValue = BackgroundExecutors.getInstance();
        this.mainThreadValue = mainThreadValue;
    }

    public ListeningExecutorService current() {
        final Thread thread = Thread.currentThread();
        final ListeningExecutorService executor;
        // Threads are compared by identity with the one captured at construction.
        if (thread == mainThread) {
            executor = mainThreadValue;
        } else {
            executor = defaultValue;
        }

        return executor;
    }

    @Override
    public ListeningExecutorService get() {
        return current();
    }
}
