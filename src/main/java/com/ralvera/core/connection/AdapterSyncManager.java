package com.ralvera.core.connection;

import com.ralvera.core.SyncAdapter;

/**
 * The legacy client's sync manager: sync adapters registered per resource type, run on each sync
 * of that resource (the legacy connection stack implements it).
 */
public interface AdapterSyncManager {
    void addSyncAdapter(SyncManager.ResourceType resourceType, SyncAdapter syncAdapter);

    void removeSyncAdapter(SyncManager.ResourceType resourceType, SyncAdapter syncAdapter);

    void synchronize(SyncManager.ResourceType resourceType);

    void cancelSync(SyncManager.ResourceType resourceType);
}
