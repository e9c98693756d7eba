package com.ralvera;

import com.google.common.base.Function;

/**
 * Whether a cursor stands on a track.
 */
public final class TrackSelection {
    private TrackSelection() {
    }

    public static final Function<PlaylistCursor, Boolean> IS_SELECTED = new Function<PlaylistCursor, Boolean>() {
        @Override
        public Boolean apply(PlaylistCursor cursor) {
            return cursor.getCurrent().isPresent();
        }
    };
}
