package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background executors: one shared pool of daemon threads, and listening wrappers.
 */
public final class BackgroundExecutors {
    private static final ListeningExecutorService INSTANCE =
            wrap(Executors.newCachedThreadPool(NamedThreadFactory.createDaemon("Background", true)));

    private BackgroundExecutors() {
    }

    public static ListeningExecutorService wrap(ExecutorService executor) {
        return MoreExecutors.listeningDecorator(executor);
    }

    public static ListeningExecutorService getInstance() {
        return INSTANCE;
    }

    public static ListeningExecutorService instance() {
        return INSTANCE;
    }

    public static ListeningExecutorService defaultExecutor() {
        return INSTANCE;
    }

    public static ListeningExecutorService directExecutor() {
        return MoreExecutors.newDirectExecutorService();
    }
}
