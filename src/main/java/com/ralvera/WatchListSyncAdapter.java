/*
 * Synchronises the local watch list with the server. saveOperation queues an add or remove in a
 * persisted SyncablePresences queue and sends it, and a success takes it off the queue. Each
 * doSync resends whatever is still queued, waits for those requests to settle, then fetches the
 * server's full list and writes its movie IDs into the FeedMovieRepository under the watch_list
 * key that WatchList reads.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.AddToWatchList.AddToWatchListRequest;
import com.ralvera.RemoveFromWatchList.RemoveFromWatchListRequest;
import com.ralvera.GetWatchList.GetWatchListRequest;
import com.ralvera.GetWatchList.GetWatchListResult;
import com.ralvera.core.connection.SyncManager;

import java.util.ArrayList;
import java.util.List;

import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.Futures.dereference;
import static com.ralvera.Futures.immediateFuture;
import static com.ralvera.Futures.transform;

public final class WatchListSyncAdapter extends AbstractSyncAdapter {
    private final WiperClientApi component;
    private final FeedMovieRepository feed;
    private final SyncablePresences queue;

    private final Function<GetWatchListResult, Boolean> saveFunction = new WatchListWriter();

    private final OperationRegistry<Void, ListenableFuture<Void>, WatchListOperation> operationSync = new WatchListOperationSync();

    final WatchListFetcher fetcher = new WatchListFetcher();

    public WatchListSyncAdapter(WiperClientApi component, FeedMovieRepository repository) {
        super( component.getCallbackExecutor() );
        this.component = checkNotNull(component);
        this.feed = checkNotNull(repository);
        queue = new SyncablePresences( component.getClientStore() );

        // Registration comes last, once the queue and fields are set, since the sync manager is
        // handed this adapter.
        component.getSyncManager().startSyncWithCallback( SyncManager.ResourceType.WiperApi, this );
    }

    @Override
    protected ListenableFuture<Boolean> doSync() {
        final List<ListenableFuture<Void>> resent = new ArrayList<ListenableFuture<Void>>();
        // Iterates a copy because starting an operation adds to queue.items, and a success removes
        // from it, while this loop may still be running.
        for ( WatchListOperation operation : ImmutableList.copyOf(queue.items) ) {
            resent.add( operationSync.getOrStart(operation) );
        }
        // The fetch waits for the pending operations to be resent, failed or not (a failed one stays
        // queued for the next sync), then pulls the full list.
        final ListenableFuture<Iterable<?>> queueFuture = transform( com.google.common.util.concurrent.Futures.successfulAsList(resent), new Function<List<Void>, Iterable<?>>() {
            @Override
            public Iterable<?> apply(List<Void> ignored) {
                return CollectionUtils.transform(queue, operationSync.keyFunction);
            }
        } );
        // The fetch starts only after the resend step, so the server list it reads already
        // includes the resent changes that succeeded.
        final ListenableFuture<ListenableFuture<Boolean>> watchListFuture = transform(queueFuture, fetcher);
        return dereference(watchListFuture);
    }

    final class WatchListFetcher implements Function<Iterable<?>, ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> apply(Iterable<?> operations) {
            final ListenableFuture<GetWatchListResult> future = component.getWiperApiConnection().executeRequest( new GetWatchListRequest() );
            return transform(future, saveFunction);
        }
    }

    /**
     * Starts the operation on the background executor and flattens the resulting future of a
     * future; the returned future completes when the request does.
     */
    public final ListenableFuture<Void> saveOperation(final WatchListOperation operation) {
        final ValueSupplier<ListenableFuture<Void>> valueSupplier = new ValueSupplier<ListenableFuture<Void>>() {
            @Override
            public ListenableFuture<Void> compute() {
                return operationSync.getOrStart(operation);
            }
        };
        final ListenableFuture<ListenableFuture<Void>> future = component.getBackgroundExecutor().submit(valueSupplier);
        return dereference(future);
    }

    @Override
    public String toString() {
        return "WatchListSyncAdapter";
    }

    final class WatchListOperationSync extends OperationRegistry<Void, ListenableFuture<Void>, WatchListOperation> {
        @Override
        protected ListenableFuture<Void> createOperation(WatchListOperation operation) {
            // The operation is queued and persisted before the request is sent, so it is kept for
            // the next doSync if the request fails or never finishes.
            queue.items.add(operation);
            queue.persist();
            // toRemove picks the remove request, otherwise add; either result is mapped through
            // nullVoidFunction to a Void value.
            if ( operation.toRemove ) {
                return transform( component.getWiperApiConnection().executeRequest( new RemoveFromWatchListRequest(operation.movieID) ), GeneralUtils.nullVoidFunction() );
            } else {
                return transform( component.getWiperApiConnection().executeRequest( new AddToWatchListRequest(operation.movieID) ),      GeneralUtils.nullVoidFunction() );
            }
        }

        @Override
        protected void onSuccess(WatchListOperation operation, Void value) {
            // The operation leaves the persisted queue only on success; a failure skips this step,
            // and the next doSync resends the operation.
            super.onSuccess(operation, value);
            queue.items.remove(operation);
            queue.persist();
        }
    }

    final class WatchListWriter implements Function<GetWatchListResult, Boolean> {
        @Override
        public Boolean apply(GetWatchListResult watchList) {
            // Stores the server's movie IDs, in server order, as the watch_list feed; the result
            // is true whenever a response is handled.
            feed.addValue( FeedMovies.of("watch_list", ImmutableList.copyOf( CollectionUtils.transform(watchList.getMovies(), Movie.getID) ) ) );
            return true;
        }
    }
}
