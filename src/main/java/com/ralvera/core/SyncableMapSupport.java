/*
 * Tracks a separate sync state per key and exposes their combination as its own state. Each key
 * gets a SyncableSupport on first use, registered as a child of syncableAggregate, so listeners
 * added here hear about any key's change along with the recomputed overall state.
 */
package com.ralvera.core;

import com.google.common.collect.Maps;

import java.util.Map;

public class SyncableMapSupport<T> implements Syncable {

    private final SyncableAggregate syncableAggregate = new SyncableAggregate();
    private final Map<T, SyncableSupport> syncStateMap = Maps.newHashMap();

    public void setSyncState(final T key, final SyncState syncState) {
        getSyncDelegateForKey(key).setSyncState(syncState);
    }

    public SyncState getSyncState(final T key) {
        // Querying an unknown key creates its entry, which starts Synchronized; entries are never
        // removed.
        return getSyncDelegateForKey(key).getSyncState();
    }

    private SyncableSupport getSyncDelegateForKey(final T key) {
        // The lock makes lookup and creation one step, so a key never gets two delegates; the
        // state change itself runs outside the lock.
        synchronized (syncStateMap) {
            SyncableSupport syncableSupport = syncStateMap.get(key);

            if (syncableSupport == null) {
                syncableSupport = new SyncableSupport();
                syncableAggregate.addChild(syncableSupport);
                syncStateMap.put(key, syncableSupport);
            }

            return syncableSupport;
        }
    }

    @Override
    public void addSyncStateListener(final SyncState.Listener listener) {
        syncableAggregate.addSyncStateListener(listener);
    }

    @Override
    public SyncState getSyncState() {
        return syncableAggregate.getSyncState();
    }

    @Override
    public void removeSyncStateListener(final SyncState.Listener listener) {
        syncableAggregate.removeSyncStateListener(listener);
    }

}
