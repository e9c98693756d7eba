/*
 * Combines child Syncables into one state: Synchronizing while any child is Synchronizing,
 * otherwise Synchronized, including with no children or with Failed children. Each added child
 * gets the shared childListener, which recomputes the combined state and broadcasts it.
 */
package com.ralvera.core;

import com.google.common.collect.Sets;

import java.util.Set;

public class SyncableAggregate extends AbstractSyncable {

    private final Set<Syncable> aggregates = Sets.newCopyOnWriteArraySet();
    private final SyncState.Listener childListener = new ChildListener();

    public boolean addChild(final Syncable syncable) {
        final boolean added = aggregates.add(syncable);

        if (added) {
            syncable.addSyncStateListener(childListener);
        }

        return added;
    }

    public boolean removeChild(final Syncable syncable) {
        final boolean removed = aggregates.remove(syncable);

        if (removed) {
            syncable.removeSyncStateListener(childListener);
        }

        return removed;
    }

    @Override
    public SyncState getSyncState() {
        for (Syncable syncable : aggregates) {
            if (SyncState.Synchronizing == syncable.getSyncState()) {
                return SyncState.Synchronizing;
            }
        }

        return SyncState.Synchronized;
    }

    private class ChildListener implements SyncState.Listener {

        @Override
        public void onSyncStateChanged(final SyncState newSyncState) {
            // The child's own new state is ignored and the aggregate state is recomputed; it is
            // broadcast on every child change, so with A Synchronizing and B finishing, listeners
            // get Synchronizing again.
            SyncableAggregate.this.onSyncStateChanged(getSyncState());
        }

    }
}
