package com.ralvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Predicates;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync every store of the session runs through: one sync at a time, a failed one can run again. */
@RunWith(RobolectricTestRunner.class)
public class AbstractSyncAdapterTest {
    private final List<SettableFuture<Boolean>> started = new ArrayList<>();
    private final List<SyncState> states = new ArrayList<>();
    private final AbstractSyncAdapter adapter = new AbstractSyncAdapter(MoreExecutors.directExecutor()) {
        @Override
        protected ListenableFuture<Boolean> doSync() {
            SettableFuture<Boolean> result = SettableFuture.create();
            started.add(result);
            return result;
        }
    };

    @Test
    public void concurrentSyncsShareOneRunAndAFailedSyncRunsAgain() {
        adapter.addSyncStateListener(states::add);
        ListenableFuture<Boolean> first = adapter.sync();
        assertSame(first, adapter.sync());
        assertEquals(1, started.size());

        started.get(0).setException(new java.io.IOException("offline"));
        assertEquals(SyncState.Failed, adapter.getSyncState());

        adapter.sync();
        assertEquals(2, started.size());
        started.get(1).set(true);
        assertEquals(SyncState.Synchronized, adapter.getSyncState());
        assertEquals(java.util.Arrays.asList(SyncState.Synchronizing, SyncState.Failed, SyncState.Synchronizing,
                SyncState.Synchronized), states);
    }

    @Test
    public void aConditionalSyncWhoseStartFailedStartsAgainOnTheNextSync() {
        final List<SettableFuture<Boolean>> runs = new ArrayList<>();
        final ConditionalSyncAdapter conditional = new ConditionalSyncAdapter(MoreExecutors.directExecutor(), Predicates.<Void>alwaysTrue()) {
            @Override
            protected ListenableFuture<Boolean> doSync() {
                if (runs.isEmpty()) {
                    runs.add(null);
                    throw new IllegalStateException("not connected yet");
                }
                SettableFuture<Boolean> result = SettableFuture.create();
                runs.add(result);
                return result;
            }
        };
        assertTrue(conditional.sync().isDone());
        assertEquals(SyncState.Failed, conditional.getSyncState());

        ListenableFuture<Boolean> second = conditional.sync();
        assertEquals(2, runs.size());
        runs.get(1).set(true);
        assertTrue(second.isDone());
        assertEquals(SyncState.Synchronized, conditional.getSyncState());
    }
}
