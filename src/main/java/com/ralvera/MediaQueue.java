package com.ralvera;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.media.MediaItem;

/**
 * The tracks of a playlist cursor.
 */
public final class MediaQueue {
    private MediaQueue() {
    }

    public static final Function<PlaylistCursor, ImmutableList<? extends MediaItem>> ITEMS_FUNCTION = new Function<PlaylistCursor, ImmutableList<? extends MediaItem>>() {
        @Override
        public ImmutableList<? extends MediaItem> apply(PlaylistCursor cursor) {
            return cursor.items;
        }
    };
}
