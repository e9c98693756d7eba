package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.SyncManager;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session's sync: a store registered for a resource syncs when it starts, and again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerImplTest {

    @Test
    public void aFailedSyncIsRetriedUntilItSucceeds() throws Exception {
        ListeningScheduledExecutorService scheduler = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch synced = new CountDownLatch(1);
        AbstractSyncAdapter adapter = new AbstractSyncAdapter(MoreExecutors.directExecutor()) {
            @Override
            protected ListenableFuture<Boolean> doSync() {
                if (runs.incrementAndGet() == 1) {
                    return Futures.immediateFailedFuture(new IOException("server unreachable"));
                }
                synced.countDown();
                return Futures.immediateFuture(true);
            }
        };
        try {
            SyncManagerImpl syncManager = new SyncManagerImpl(scheduler);
            syncManager.startSyncWithCallback(SyncManager.ResourceType.WiperApi, adapter);
            assertEquals(0, runs.get());

            syncManager.startSync(SyncManager.ResourceType.WiperApi);
            assertTrue(synced.await(5, TimeUnit.SECONDS));
            scheduler.shutdown();
            scheduler.awaitTermination(1, TimeUnit.SECONDS);
            assertEquals(2, runs.get());
            assertEquals(SyncState.Synchronized, adapter.getSyncState());
        } finally {
            scheduler.shutdownNow();
        }
    }
}
