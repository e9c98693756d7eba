/*
 * Persistent, observable store of a playlist's MediaItems keyed by String and ordered by item ID,
 * which also serves as a paged list through getItem and getItemCount. Loading and saving are done
 * by the persister given to the constructor. restoreFromStorage and persistToStorage expose
 * restore and persist as functions that can be applied to any cache.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.ralvera.client.media.MediaItem;

import java.util.List;

public final class PlaylistItemCache extends PersistentStore<PlaylistItemCache, String, MediaItem> implements PagedIterable<MediaItem, PlaylistItemCache> {

    public static final Function<PlaylistItemCache, ListenableFuture<Void>> restoreFromStorage =
            new RestoreCommand();
    public static final Function<PlaylistItemCache, ListenableFuture<Void>> persistToStorage =
            new ClearCommand();
    /**
     * Observer registration and notification are delegated here, always reporting this cache as
     * the observed value.
     */
    private final ObservableValue<PlaylistItemCache> observable = new ObservableValue<>(this);
    /**
     * Natural ordering of each item's ID as returned by MediaItem.getID; ordering() hands this to
     * the paging side.
     */
    private final Ordering<MediaItem> ordering = Ordering.natural()
            .onResultOf(MediaItem.getID);

    public PlaylistItemCache(final AsyncPersister<MediaItem> persister) {
        super(persister);
    }

    @Override
    public final boolean addObserver(final Observer<? super PlaylistItemCache> o) {
        return this.observable.addObserver(o);
    }

    @Override
    public final Ordering<MediaItem> ordering() {
        return this.ordering;
    }

    @Override
    public final int getItemCount() {
        return size();
    }

    @Override
    public final void notifyObservers() {
        this.observable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super PlaylistItemCache> o) {
        return this.observable.removeObserver(o);
    }

    public static final class RestoreCommand implements Function<PlaylistItemCache, ListenableFuture<Void>> {

        @Override
        public final ListenableFuture<Void> apply(final PlaylistItemCache input) {
            return input.restore();
        }
    }

    /**
     * Applying it calls persist on the given cache and returns that future.
     */
    public static final class ClearCommand implements Function<PlaylistItemCache, ListenableFuture<Void>> {

        @Override
        public final ListenableFuture<Void> apply(final PlaylistItemCache input) {
            return input.persist();
        }
    }

    @Override
    public final MediaItem getItem(final int position) {
        // Positional read through PersistentStore.getAt.
        return super.getAt(position);
    }

    @Override
    public final List<MediaItem> removeByValues(final Iterable<MediaItem> values) {
        return super.removeByValues(values);
    }

    @Override
    public final void clear() {
        super.clear();
    }

    @Override
    public final void replaceAll(final Iterable<MediaItem> values) {
        super.replaceAll(values);
    }
}
