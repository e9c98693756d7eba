/*
 * Finds or rebuilds the pooled AvatarFetcher for one type and size; AvatarFetcherPool runs it
 * under its lock.
 */
package com.ralvera;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Позволяет достать лоадер после сборки мусора
 */
public final class AvatarFetcherPoolSupplier extends ValueSupplier {

    final AvatarFetcherPool pool;
    final UAvatarEntityType entityType;
    final UAvatarSize size;

    public AvatarFetcherPoolSupplier(AvatarFetcherPool pool, UAvatarEntityType entityType, UAvatarSize size) {
        this.pool = pool;
        this.entityType = entityType;
        this.size = size;
    }

    @Override
    public final AvatarFetcher compute() {
        // ImmutablePair compares by its left and right values, so this key matches entries stored
        // under any equal Pair.
        final ImmutablePair<UAvatarEntityType, UAvatarSize> key = ImmutablePair.of(entityType, size);
        final WeakReference<AvatarFetcher> ref = pool.fetchers.get(key);
        if (ref == null) {
            // Once cache returns, only the weak reference holds the new fetcher, so get can
            // already return null; the retry keeps a strong local before caching.
            AvatarFetcher fetcher = pool.cache(key, pool.create(key)).get();
            if (fetcher == null) {
                fetcher = pool.create(key);
                pool.cache(key, fetcher);
            }
            return fetcher;
        } else {
            final AvatarFetcher fetcher = ref.get();
            if (fetcher == null) {
                //если лоадер собран сборщиком мусора - создать новый и закэшировать
                final AvatarFetcher created = pool.create(key);
                pool.cache(key, created);
                return created;
            } else {
                return fetcher;
            }
        }
    }
}
