package com.ralvera.utils.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one running operation per key: asking again for a key whose operation still runs gives
 * that operation's future instead of starting a second one. A key counts as running until its
 * operation succeeds, fails or is cancelled.
 *
 * @param <R> result of an operation
 * @param <F> future of an operation
 * @param <K> key (input) of an operation
 */
public abstract class OperationsWatcher<R, F extends ListenableFuture<R>, K> {

    private final Map<K, F> running = new ConcurrentHashMap<>();

    /** Starts the operation for the key. */
    protected abstract F runOperation(K key);

    /** Called once for each newly started operation, before it is handed out. */
    protected void addCallback(F newOperation, K key) {
    }

    /** The operation of the key succeeded; it no longer counts as running. */
    protected void onResult(K key, R result) {
    }

    /** The operation of the key failed (or was cancelled); it no longer counts as running. */
    protected void onFailure(K key, Throwable failure) {
    }

    public F runOrGetRunning(final K key) {
        final F operation;
        synchronized (this) {
            final F existing = running.get(key);
            if (existing != null) {
                return existing;
            }
            operation = runOperation(key);
            running.put(key, operation);
        }
        addCallback(operation, key);
        Futures.addCallback(operation, new FutureCallback<R>() {
            @Override
            public void onSuccess(R result) {
                running.remove(key, operation);
                onResult(key, result);
            }

            @Override
            public void onFailure(Throwable t) {
                running.remove(key, operation);
                OperationsWatcher.this.onFailure(key, t);
            }
        }, MoreExecutors.directExecutor());
        return operation;
    }

    /** Stops watching the key's operation and cancels it; gives the cancelled future, or null. */
    public F cancelOperation(K key) {
        final F operation = running.remove(key);
        if (operation != null) {
            operation.cancel(true);
        }
        return operation;
    }

    public void cancelAll() {
        for (K key : running.keySet()) {
            cancelOperation(key);
        }
    }

    public boolean contains(K key) {
        return running.containsKey(key);
    }
}
