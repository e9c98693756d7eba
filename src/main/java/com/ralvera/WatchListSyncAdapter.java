package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.AddToWatchListMessages.AddToWatchListRequest;
import com.ralvera.RemoveFromWatchListMessages.RemoveFromWatchListRequest;
import com.ralvera.WatchListMessages.GetWatchListRequest;
import com.ralvera.WatchListMessages.GetWatchListResult;
import com.ralvera.core.connection.SyncManager;

import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.FutureUtils.dereference;
import static com.ralvera.FutureUtils.immediateFuture;
import static com.ralvera.FutureUtils.transform;

/**
 * Syncs the server watch list into the "watch_list" feed and sends queued add/remove operations,
 * with pending ones persisted in a queue.
 */
public final class WatchListSyncAdapter extends AbstractSyncAdapter {
    private final WiperClientApi component;
    private final FeedMovieRepository feed;
    private final SyncablePresences queue;

    private final Function<GetWatchListResult, Boolean> saveFunction = new WatchListWriter();

    private final KeyedOperationCache<WatchListOperation, Void> syncFunction2 = new WatchListOperationSync();

    final WatchListFetcher fetcher = new WatchListFetcher();

    public WatchListSyncAdapter(WiperClientApi component, FeedMovieRepository repository) {
        super( component.getSyncExecutor() );
        this.component = checkNotNull(component);
        this.feed = checkNotNull(repository);
        queue = new SyncablePresences( component.getClientStore() );

        // Registering in the constructor means sync callbacks can start before any other setup by
        // the caller.
        component.getSyncManager().startSyncWithCallback( SyncManager.ResourceType.WiperApi, this );
    }

    @Override
    protected ListenableFuture<Boolean> doSync() {
        // Pending operations are mapped to keys here but WatchListFetcher ignores them; the fetch
        // always pulls the full list.
        final ListenableFuture<Iterable<?>> queueFuture = immediateFuture( CollectionUtils.transform(queue, syncFunction2.keyFunction) );
        final ListenableFuture<ListenableFuture<Boolean>> watchListFuture = transform(queueFuture, fetcher);
        return dereference(watchListFuture);
    }

    final class WatchListFetcher implements Function<Iterable<?>, ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> apply(Iterable<?> operations) {
            final ListenableFuture<GetWatchListResult> future = component.getConnection().send( new GetWatchListRequest() );
            return transform(future, saveFunction);
        }
    }

    /**
     * Runs the operation on the executor; the keyed cache returns the in-flight future when the
     * same operation is already running.
     */
    final ListenableFuture<Void> saveOperation(final WatchListOperation operation) {
        final ValueSupplier<ListenableFuture<Void>> valueSupplier = new ValueSupplier<ListenableFuture<Void>>() {
            @Override
            public ListenableFuture<Void> compute() {
                return syncFunction2.getOrStart(operation);
            }
        };
        final ListenableFuture<ListenableFuture<Void>> future = component.getExecutor().submit(valueSupplier);
        return dereference(future);
    }

    @Override
    public String toString() {
        return "WatchListSyncAdapter";
    }

    /**
     * Each operation is saved to the persistent queue before it is sent, and removed only after
     * the server accepts it, so unsent or failed operations survive a restart.
     */
    final class WatchListOperationSync extends KeyedOperationCache<WatchListOperation, Void> {
        @Override
        protected ListenableFuture<Void> createOperation(WatchListOperation operation) {
            queue.operations.add(operation);
            queue.save();
            if ( operation.toRemove ) {
                return transform( component.getConnection().send( new RemoveFromWatchListRequest(operation.movieID) ), GeneralUtils.nullVoidFunction() );
            } else {
                return transform( component.getConnection().send( new AddToWatchListRequest(operation.movieID) ),      GeneralUtils.nullVoidFunction() );
            }
        }

        @Override
        protected void onSuccess(WatchListOperation operation, Void value) {
            super.onSuccess(operation, value);
            queue.operations.remove(operation);
            queue.save();
        }
    }

    final class WatchListWriter implements Function<GetWatchListResult, Boolean> {
        @Override
        public Boolean apply(GetWatchListResult watchList) {
            // Replaces the whole feed entry with the server's movie IDs in server order; this also
            // wipes any IDs not returned.
            feed.addValue( FeedMovies.of("watch_list", ImmutableList.copyOf( CollectionUtils.transform(watchList.getMovies(), Movie.getID) ) ) );
            return true;
        }
    }
}
