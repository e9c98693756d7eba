package com.ralvera;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Keeps one running future per key, started by the source function: registering a key again
 * cancels its earlier future.
 */
public final class FutureRegistry<V, F extends Future<V>, K> {
    private final Function<K, F> source;
    private final Map<K, F> futures = new HashMap<K, F>();

    private FutureRegistry(Function<K, F> source) {
        this.source = Preconditions.checkNotNull(source);
    }

    public static <V, F extends Future<V>, K> FutureRegistry<V, F, K> create(Function<K, F> source) {
        return new FutureRegistry<V, F, K>(source);
    }

    public synchronized F register(K key) {
        cancel(key);
        F future = source.apply(key);
        futures.put(key, future);
        return future;
    }

    public synchronized boolean contains(K key) {
        return futures.containsKey(key);
    }

    public synchronized void cancel(K key) {
        F future = futures.remove(key);
        if (future != null) {
            future.cancel(false);
        }
    }
}
