package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The player's position in its playlist. Moving forward past the last track wraps to the first
 * when repeat is on; with shuffle on the tracks are played in a shuffled order.
 */
public final class PlaylistCursor {
    public final ImmutableList<MediaItem> items;
    private final List<Integer> order;
    private int position;
    public volatile boolean repeat;
    public final boolean shuffle;
    public final Function<MediaItem, ListenableFuture<? extends MediaItem>> trackLoader;

    public PlaylistCursor(List<? extends MediaItem> items, int start, boolean shuffle, boolean repeat, final MediaItemResolver resolver) {
        this.items = ImmutableList.copyOf(items);
        this.shuffle = shuffle;
        this.repeat = repeat;
        this.order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffle && !order.isEmpty()) {
            order.remove(Integer.valueOf(start));
            Collections.shuffle(order, new Random());
            order.add(0, start);
        }
        this.position = order.indexOf(start);
        this.trackLoader = new Function<MediaItem, ListenableFuture<? extends MediaItem>>() {
            @Override
            public ListenableFuture<? extends MediaItem> apply(MediaItem item) {
                return resolver.resolve(item);
            }
        };
    }

    public int size() {
        return items.size();
    }

    public Optional<MediaItem> getCurrent() {
        return position >= 0 && position < order.size() ? Optional.of(items.get(order.get(position))) : Optional.<MediaItem>absent();
    }

    /**
     * The track to play now; the resolver fetches its stream when the one it carries has expired.
     */
    public Optional<MediaItem> getTrackForPlay() {
        return getCurrent();
    }

    public boolean canMoveForward() {
        return !order.isEmpty() && (repeat || position < order.size() - 1);
    }

    public boolean canMoveBack() {
        return !order.isEmpty() && (repeat || position > 0);
    }

    void moveForward() {
        position = position < order.size() - 1 ? position + 1 : 0;
    }

    void moveBack() {
        position = position > 0 ? position - 1 : order.size() - 1;
    }

    ListenableFuture<? extends MediaItem> loadCurrent() {
        final Optional<MediaItem> track = getTrackForPlay();
        return track.isPresent() ? trackLoader.apply(track.get()) : Futures.<MediaItem>immediateFuture(null);
    }

    public static final Function<PlaylistCursor, ListenableFuture<? extends MediaItem>> MOVE_FORWARD =
            new Function<PlaylistCursor, ListenableFuture<? extends MediaItem>>() {
                @Override
                public ListenableFuture<? extends MediaItem> apply(PlaylistCursor cursor) {
                    cursor.moveForward();
                    return cursor.loadCurrent();
                }
            };

    public static final Function<PlaylistCursor, ListenableFuture<? extends MediaItem>> MOVE_BACK =
            new Function<PlaylistCursor, ListenableFuture<? extends MediaItem>>() {
                @Override
                public ListenableFuture<? extends MediaItem> apply(PlaylistCursor cursor) {
                    cursor.moveBack();
                    return cursor.loadCurrent();
                }
            };
}
