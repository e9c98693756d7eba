package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.ralvera.client.media.MediaItem;

/**
 * Questions about a playlist cursor, as functions.
 */
public final class PlaylistCursors {
    private PlaylistCursors() {
    }

    public static final Predicate<PlaylistCursor> CAN_MOVE_FORWARD = new Predicate<PlaylistCursor>() {
        @Override
        public boolean apply(PlaylistCursor cursor) {
            return cursor.canMoveForward();
        }
    };

    public static final Predicate<PlaylistCursor> CAN_MOVE_BACK = new Predicate<PlaylistCursor>() {
        @Override
        public boolean apply(PlaylistCursor cursor) {
            return cursor.canMoveBack();
        }
    };

    public static final Function<PlaylistCursor, Optional<MediaItem>> MEDIA_ITEM = new Function<PlaylistCursor, Optional<MediaItem>>() {
        @Override
        public Optional<MediaItem> apply(PlaylistCursor cursor) {
            return cursor.getCurrent();
        }
    };
}
