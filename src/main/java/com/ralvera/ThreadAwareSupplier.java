package com.ralvera;

/**
 * Supplies a different executor depending on whether the caller is on the main thread.
 */
public final class ThreadAwareSupplier implements Supplier<BackgroundExecutor> {
    private final Thread mainThread;
    private final BackgroundExecutor mainThreadValue;
    private final BackgroundExecutor defaultValue;

    public ThreadAwareSupplier(BackgroundExecutor mainThreadValue) {
        // The main thread is captured once at construction; the comparison below is by identity.
        this.mainThread = MainThreadExecutor.getInstance().mainThread;
        this.defaultValue = BackgroundExecutors.getInstance();
        this.mainThreadValue = mainThreadValue;
    }

    public BackgroundExecutor current() {
        final Thread thread = Thread.currentThread();
        final BackgroundExecutor executor;
        // Callers on the main thread get the executor passed in; every other thread gets the
        // shared background executors.
        if (thread == mainThread) {
            executor = mainThreadValue;
        } else {
            executor = defaultValue;
        }

        return executor;
    }

    @Override
    public BackgroundExecutor get() {
        return current();
    }
}
