/*
 * Lists cached playlist items as YoutubeItemView rows, filterable by title. The superclass copies
 * the cache through toImmutableList and filters with matchesFilter. The constructor subscribes
 * observer to mediaState, so each player update refreshes the rows, and clear unsubscribes before
 * clearing.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeItemView;
import com.ralvera.client.media.MediaItem;

import javax.annotation.Nonnull;

public class YoutubeItemAdapter extends FilterableObservableAdapter<MediaItem, PlaylistItemCache> {

    private static final Function<PlaylistItemCache, ImmutableList<? extends MediaItem>> toImmutableList
            = new Function<PlaylistItemCache, ImmutableList<? extends MediaItem>>() {
        @Override
        public final ImmutableList<? extends MediaItem> apply(@Nonnull PlaylistItemCache from) {
            // Takes a snapshot of the cache. Later changes to the cache appear only after this is
            // applied again.
            return ImmutableList.copyOf(from);
        }
    };

    protected final PlayerState mediaState;

    private final ChangeObserver observer = new ChangeObserver();
    private final IOMode mode;

    protected YoutubeItemAdapter(PlayerState playerState, PlaylistItemCache source, IOMode mode) {
        super(source, toImmutableList);
        this.mode = mode;
        this.mediaState = playerState;
        mediaState.addObserver(observer);
    }

    /**
     * Static, so subclasses cannot override it. A recycled view is assumed to be a
     * YoutubeItemView.
     */
    protected static YoutubeItemView createItemView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            return YoutubeItemView.create(parent.getContext());
        } else {
            return (YoutubeItemView) convertView;
        }
    }

    @Override
    public final boolean matchesFilter(MediaItem video, CharSequence filter) {
        // Case-insensitive substring match on the title; for example, the filter "live" matches
        // "Live at Home".
        return StringUtils2.containsIgnoreCase(video.getTitle(), filter);
    }

    @Override
    public final void clear() {
        // Stops listening before clearing, so no player update refreshes a cleared adapter.
        mediaState.removeObserver(observer);
        super.clear();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem item = getItem(position);
        YoutubeItemView itemView = createItemView(convertView, parent);
        itemView.bind(item, mediaState, mode);
        return itemView;
    }

    /**
     * Refreshes every row on each player update, ignoring the value passed in.
     */
    final class ChangeObserver implements Observer<Object> {
        public final void handleUpdate(Object value) {
            notifyDataSetChanged();
        }
    }
}
