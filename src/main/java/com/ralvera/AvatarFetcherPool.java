/*
 * Hands out one AvatarFetcher per entity type and size, kept only through weak references so
 * unused fetchers can be collected; lookups and rebuilds run under lock through
 * AvatarFetcherPoolSupplier.
 */
package com.ralvera;

import com.google.common.collect.Maps;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Помогает с мемоизацией AvatarFetcher'ов
 */
public final class AvatarFetcherPool {

    private final WiperClientApi context;

    public final SynchronizedExecutor lock = SynchronizedExecutor.create();

    /**
     * Plain HashMap, read and written by AvatarFetcherPoolSupplier.compute inside lock.call;
     * entries whose fetcher was collected stay until the next lookup replaces them.
     */
    final Map<Pair<UAvatarEntityType, UAvatarSize>, WeakReference<AvatarFetcher>> fetchers =
            Maps.newHashMap();

    public AvatarFetcherPool(WiperClientApi context) {
        this.context = context;
    }

    /** The fetcher of that kind and size of avatar, made again when it was collected. */
    public final AvatarFetcher getFetcher(UAvatarEntityType entityType, UAvatarSize size) {
        return (AvatarFetcher) lock.call(new AvatarFetcherPoolSupplier(this, entityType, size));
    }

    final AvatarFetcher create(Pair<UAvatarEntityType, UAvatarSize> key) {
        return new AvatarFetcher(this.context, key.getLeft(), key.getRight());
    }

    /**
     * Replaces any earlier entry for the key; the pool keeps only this weak link, so callers must
     * hold the fetcher itself to keep it alive.
     */
    final WeakReference<AvatarFetcher> cache(Pair<UAvatarEntityType, UAvatarSize> key, AvatarFetcher fetcher) {
        final  WeakReference<AvatarFetcher> ref = new WeakReference<>(fetcher);
        fetchers.put(key, ref);
        return ref;
    }
}
