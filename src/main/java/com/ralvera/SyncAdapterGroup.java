/*
 * Holds the sync state for one resource type: adapters registered for syncing, adapters whose sync
 * round is still unfinished, and a retry registry that schedules each adapter's sync after a
 * back-off delay. A sync that returns false, or fails with anything but cancellation, is started
 * again under the same key, and an adapter leaves the active set only once a sync reports true.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.collect.Sets;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

public final class SyncAdapterGroup
{
    /**
     * Registered adapters; reset leaves this set untouched, so registrations survive a stop.
     */
    final Set<SyncStateSource> pendingAdapters;
    final Set<SyncStateSource> activeAdapters;
    final SyncRetryHandler retryHandler;
    final ListeningScheduledExecutorService scheduler;

    public SyncAdapterGroup(ListeningScheduledExecutorService scheduler)
    {
        super();
        this.pendingAdapters = Sets.newConcurrentHashSet();
        this.activeAdapters = Sets.newConcurrentHashSet();
        this.retryHandler = new SyncRetryHandler();
        this.scheduler = scheduler;
    }

    /**
     * Cancels every scheduled sync and forgets which adapters were active; registered adapters
     * stay.
     */
    public final void reset()
    {
        this.retryHandler.cancelAll();
        this.activeAdapters.clear();
    }

    final class SyncRetryHandler extends OperationRegistry<Boolean, ListenableFuture<Boolean>, Pair<ExponentialBackOff, SyncStateSource>>
    {
        @Override
        protected final ListenableFuture<Boolean> createOperation(Pair<ExponentialBackOff, SyncStateSource> key)
        {
            ExponentialBackOff backOff = key.getLeft();
            SyncStateSource adapter = key.getRight();

            // scheduling resync
            final long delay = backOff.getInterval();
            final TimeUnit unit = backOff.getTimeUnit();
            logger.warn("Sync adapter \"{}\" failed. Scheduling resync in {} {}", adapter, delay, unit);
            // Even the first attempt waits one back-off interval; the scheduled task yields the
            // adapter's own sync future, which dereference flattens so the registry tracks the
            // sync result rather than the scheduling step.
            ListenableFuture<ListenableFuture<Boolean>> syncTask = scheduler.schedule(FunctionCombinators.deferredApply(SyncStateSource.syncFunction, adapter),
                    delay, unit);
            return Futures.dereference(syncTask);
        }

        @Override
        protected final void onSuccess(Pair<ExponentialBackOff, SyncStateSource> key, Boolean result)
        {
            // notifying parent about result
            super.onSuccess(key, result);

            if (result)
            {
                SyncStateSource adapter = key.getRight();
                logger.debug("Sync adapter \"{}\" synchronized.", adapter);
                activeAdapters.remove(adapter);
            }
            else { getOrStart(key); }
        }

        @Override
        protected final void onFailure(Pair<ExponentialBackOff, SyncStateSource> key, Throwable error)
        {
            // notifying parent about failure
            super.onFailure(key, error);

            // retrying sync
            if (!(error instanceof CancellationException)) { getOrStart(key); }
        }
    }
}
