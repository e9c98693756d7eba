/*
 * Keeps one SyncAdapterGroup per resource type, all sharing one scheduler, and starts or stops
 * syncing the adapters registered for a type. Registering or unregistering an adapter starts or
 * stops nothing by itself; the next startSync picks up the current registrations.
 */
package com.ralvera;

import com.google.common.collect.ImmutableMap;
import com.ralvera.core.connection.SyncManager;

import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

public class SyncManagerImpl implements SyncManager
{
    private static final Logger logger = LoggerFactory.getLogger(SyncManagerImpl.class);
    private final Map<ResourceType, SyncAdapterGroup> adaptersByType;

    public SyncManagerImpl(ListeningScheduledExecutorService scheduler) { this.adaptersByType = createAdapters(scheduler); }

    private static ImmutableMap<ResourceType, SyncAdapterGroup> createAdapters(ListeningScheduledExecutorService scheduler)
    {
        final ImmutableMap.Builder<ResourceType, SyncAdapterGroup> builder = ImmutableMap.builder();
        // Every enum constant gets a group up front, so a lookup by any ResourceType finds one.
        for (ResourceType type : ResourceType.values()) { builder.put(type, new SyncAdapterGroup(scheduler)); }
        return builder.build();
    }

    @Override
    public void startSync(ResourceType type)
    {
        logger.debug("Synchronizing adapters for type {}", type);

        // preparing group
        final SyncAdapterGroup group = this.adaptersByType.get(type);
        // Drops the previous round's retries and active set before the new round begins.
        group.reset();

        // invoking sync
        for (SyncStateSource adapter : group.pendingAdapters)
        {
            group.activeAdapters.add(adapter);

            // A fresh ExponentialBackOff per round keeps delays from an earlier round from
            // carrying over.
            final Pair<ExponentialBackOff, SyncStateSource> key = ImmutablePair.of(new ExponentialBackOff(), adapter);
            group.retryHandler.getOrStart(key);
        }
    }

    @Override
    public final void startSyncWithCallback(ResourceType type, SyncStateSource callback)
    { this.adaptersByType.get(type).pendingAdapters.add(callback); }

    /**
     * Only cancels; registered adapters remain for a later startSync.
     */
    @Override
    public void stopSync(ResourceType type) { this.adaptersByType.get(type).reset(); }

    @Override
    public final void stopSyncWithCallback(ResourceType type, SyncStateSource callback)
    { this.adaptersByType.get(type).pendingAdapters.remove(callback); }
}
