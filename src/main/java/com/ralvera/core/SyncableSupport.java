/*
 * Holds one sync state, starting as Synchronized, and tells listeners whenever a set actually
 * changes it.
 */
package com.ralvera.core;

import java.util.concurrent.atomic.AtomicReference;

public class SyncableSupport extends AbstractSyncable {

    private final AtomicReference<SyncState> syncState = new AtomicReference<>(SyncState.Synchronized);

    public void setSyncState(final SyncState syncState) {
        SyncState oldState = this.syncState.getAndSet(syncState);

        // Setting the current state again is silent; with getAndSet, only one of two racing
        // identical sets sees a change and notifies.
        if (oldState != syncState) {
            onSyncStateChanged(syncState);
        }
    }

    @Override
    public SyncState getSyncState() {
        return syncState.get();
    }

}
