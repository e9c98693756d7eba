/*
 * Keeps watch-list operations in memory and persists them through the client store's watch-list
 * persister. restore loads them and replaces the set, persist saves the current set, and iteration
 * walks whichever set is current. The constructor registers this object with the store as a
 * listener.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

public final class SyncablePresences implements Syncable, Iterable<WatchListOperation> {
    /**
     * A copy-on-write set lets an iterator walk a fixed snapshot while items are added or removed.
     */
    public Set<WatchListOperation> items = new CopyOnWriteArraySet<>();
    private final AsyncPersister<WatchListOperation> source;

    public SyncablePresences(ClientStore store) {
        source = store.getWatchList();
        store.registerListener(this);
    }

    @Override
    public final ListenableFuture<Void> restore() {
        return Futures.transform(source.load(), new Function<Iterable<WatchListOperation>, Void>() {
            @Override
            public final Void apply(@Nonnull Iterable<WatchListOperation> input) {
                // The loaded items replace the set rather than merging with it, so anything added
                // before the load completes is dropped.
                items = ArrayUtils.copyToSet(input);
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public final ListenableFuture<Void> persist() {
        return source.save(items);
    }

    @Override
    public final Iterator<WatchListOperation> iterator() {
        // The iterator covers the set that is current when it is called.
        return items.iterator();
    }
}
