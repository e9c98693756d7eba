package com.ralvera;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * An executor seen as an ExecutorService; it runs everything on the wrapped executor and is never
 * shut down.
 */
public final class ExecutorServiceAdapter extends AbstractExecutorService {
    private final Executor executor;

    public ExecutorServiceAdapter(final Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(final Runnable command) {
        executor.execute(command);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit) {
        return false;
    }
}
