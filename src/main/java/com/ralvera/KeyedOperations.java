package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs at most one operation per key; a second start for a running key joins the running one.
 */
public abstract class KeyedOperations<K, V> {

    private final Map<K, ListenableFuture<V>> running = new ConcurrentHashMap<K, ListenableFuture<V>>();

    public final Function<K, ListenableFuture<V>> keyFunction = new Function<K, ListenableFuture<V>>() {
        @Override
        public ListenableFuture<V> apply(final K key) {
            return getOrStart(key);
        }
    };

    protected abstract ListenableFuture<V> createOperation(K key);

    protected void onOperationStarted(final ListenableFuture<V> operation, final K key) {
    }

    protected void onSuccess(final K key, final V result) {
    }

    protected void onFailure(final K key, final Throwable t) {
    }

    public synchronized ListenableFuture<V> getOrStart(final K key) {
        ListenableFuture<V> operation = running.get(key);
        if (operation == null) {
            operation = createOperation(key);
            running.put(key, operation);
            onOperationStarted(operation, key);
            final ListenableFuture<V> started = operation;
            Futures.addCallback(operation, new FutureCallback<V>() {
                @Override
                public void onSuccess(final V result) {
                    running.remove(key, started);
                    KeyedOperations.this.onSuccess(key, result);
                }

                @Override
                public void onFailure(final Throwable t) {
                    running.remove(key, started);
                    KeyedOperations.this.onFailure(key, t);
                }
            }, MoreExecutors.directExecutor());
        }
        return operation;
    }

    public boolean isRunning(final K key) {
        return running.containsKey(key);
    }

    public ListenableFuture<V> cancel(final K key) {
        final ListenableFuture<V> operation = running.remove(key);
        if (operation != null) {
            operation.cancel(true);
        }
        return operation;
    }

    public void cancelAll() {
        for (final K key : new ArrayList<K>(running.keySet())) {
            cancel(key);
        }
    }
}
