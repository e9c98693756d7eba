/*
 * Editable playlist built on MediaItemPager that sends item additions and removals to the server
 * in batches. addItems and removeItems pass non-empty collections to a BatchOperation for each
 * direction; it runs AddItemsFunction or RemoveItemsFunction, and when the request fails it
 * records the items as unsent. ContainsCheckFunction resends both unsent sets and then reloads the
 * pager through fetchAllOlder. UpdateCallback merges the server's name and privacy flag into the
 * local data and writes it to the PlaylistSet.
 */
package com.ralvera;

import com.google.common.collect.Collections2;
import java.util.Collections;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Playlist extends MediaItemPager {
    public static final Function<Playlist, ListenableFuture<Boolean>> containsCheck = new ContainsCheckFunction();
    /**
     * Shared by every PlaylistUpdateTask for this playlist.
     */
    final UpdateCallback updateCallback = new UpdateCallback();
    /**
     * Items whose add request failed. AddPlaylistItemsTask leaves them out of new sends, and
     * ContainsCheckFunction resends them.
     */
    final UnsentTracks addedItems = new UnsentTracks();
    final UnsentTracks removedItems = new UnsentTracks();
    /**
     * Its createOperation runs AddItemsFunction, and its onFailure records the failed items in
     * addedItems.
     */
    private final BatchOperation addOperation = new BatchOperation(addedItems, new AddItemsFunction());
    private final BatchOperation removeOperation = new BatchOperation(removedItems, new RemoveItemsFunction());
    private final PlaylistSet store;
    final AsyncFunction<Boolean, Boolean> refreshTrigger = new RefreshTrigger();
    /**
     * Background executor taken from the client context, kept public for callers that schedule
     * work for this playlist.
     */
    public final ListeningScheduledExecutorService handle;

    public Playlist(WiperClientApi context,
                    Playlist2 playlist,
                    PlaylistItemCache playlistStorage,
                    PlaylistSet store,
                    PlaylistRequester requester) {
        super(context, playlist, playlistStorage, requester);
        this.store = Preconditions.checkNotNull(store);
        handle = context.getBackgroundExecutor();
    }

    final ListenableFuture<Boolean> addItems(Collection<MediaItem> items) {
        // An empty collection resolves to true at once, without reaching the registry or the
        // network.
        if (items.isEmpty()) {
            return Futures.immediateFuture(true);
        }

        return addOperation.getOrStart(items);
    }

    final ListenableFuture<Boolean> removeItems(Collection<MediaItem> items) {
        if (items.isEmpty()) {
            return Futures.immediateFuture(true);
        }

        return removeOperation.getOrStart(items);
    }

    static final class BatchOperation extends OperationRegistry {
        private final UnsentTracks tracks;
        private final Function<Collection<MediaItem>, ListenableFuture<Boolean>> operation;

        public BatchOperation(UnsentTracks tracks,
                              Function<Collection<MediaItem>, ListenableFuture<Boolean>> operation) {
            this.tracks = tracks;
            this.operation = operation;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final ListenableFuture createOperation(Object data) {
            Collection<MediaItem> items = (Collection<MediaItem>) data;
            // The untyped data from the registry is cast back to items and passed on unchanged.
            return operation.apply(items);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void onFailure(Object data, Throwable throwable) {
            Collection<MediaItem> items = (Collection<MediaItem>) data;
            // The base class handles the failure first; the items are then kept as unsent so that
            // a later ContainsCheckFunction can retry them.
            super.onFailure(items, throwable);
            tracks.addUnsentTracks(items);
        }
    }

    final class AddItemsFunction implements Function<Collection<MediaItem>, ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> apply(Collection<MediaItem> input) {
            // Reads the requester and the current data from the enclosing pager each time, so
            // later changes to data are seen.
            PlaylistRequester requester = playlistRequester;
            Playlist2 playlistData = data;
            // Collections2.transform gives a lazy view, so its emptiness matches the input's.
            Collection tracks = Collections2.transform(input, MediaItem.toTrack);
            // When offline or with nothing to send this fails without sending, so the items are
            // put back as unsent.
            return requester.connection.isConnected() && !tracks.isEmpty()
                    ? Futures.transform(requester.connection.executeRequest(new AddTracks.Request(playlistData.getID(), tracks)),
                            new AddTracksSuccessFunction(requester))
                    : Futures.failed();
        }
    }

    final class RemoveItemsFunction implements Function<Collection<MediaItem>, ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> apply(Collection<MediaItem> input) {
            PlaylistRequester requester = playlistRequester;
            Playlist2 playlistData = data;
            // A removal sends only item IDs, whereas an addition sends full tracks.
            Collection ids = Collections2.transform(input, MediaItem.getID);
            return requester.connection.isConnected() && !ids.isEmpty()
                    ? Futures.transform(requester.connection.executeRequest(new RemovePlaylistTracks.Request(playlistData.getID(), ids)),
                            new RemoveTracksSuccessFunction(requester))
                    : Futures.failed();
        }
    }

    static final class ContainsCheckFunction implements Function<Playlist, ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> apply(Playlist input) {
            // ImmutableList.of calls both methods right away, so both resends start together; an
            // empty unsent set gives an immediate true.
            final Collection<ListenableFuture<Boolean>> commands = ImmutableList.of(input.addItems(input.addedItems.getUnsentTracks()),
                    input.removeItems(input.removedItems.getUnsentTracks()));
            // The combined results are replaced by the constant true, and then refreshTrigger
            // reloads the items.
            return Futures.transformAsync(Futures.transform(Futures.allAsList(commands), Functions.constant(true)), input.refreshTrigger);

        }
    }

    final class RefreshTrigger implements AsyncFunction<Boolean, Boolean> {
        @Override
        public ListenableFuture<Boolean> apply(@Nonnull Boolean input) {
            // Ignores its input and returns the future from fetchAllOlder.
            return fetchAllOlder();
        }
    }

    final class UpdateCallback implements FutureCallback<Playlist2> {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onSuccess(Playlist2 updated) {
            Playlist2 playlistData = Playlist.this.data;
            // An update for another playlist is rejected; for example, an update with ID 7 applied
            // to local ID 9 throws inside the callback.
            if (updated.getID().longValue() != playlistData.getID()) {
                throw Exceptions.unsupported("Tried to merge updates from another playlist");
            }
            // Only the name and the private flag are merged; a null name from the server is
            // rejected.
            playlistData.name = Preconditions.checkNotNull(updated.name);
            playlistData.isPrivate = updated.isPrivate;

            // Writes the merged local object back, not the server copy.
            store.addAll(Collections.singleton(playlistData));
        }

        @Override
        public void onFailure(@Nonnull Throwable throwable) {
            log.error("Failed to update {} playlist ", data.name, throwable);
        }
    }
}
