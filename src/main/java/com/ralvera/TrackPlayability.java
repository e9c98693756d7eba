package com.ralvera;

import com.google.common.base.Function;

/**
 * Whether the track a cursor stands on can be played.
 */
public final class TrackPlayability {
    private TrackPlayability() {
    }

    public static final Function<PlaylistCursor, Boolean> IS_PLAYABLE = new Function<PlaylistCursor, Boolean>() {
        @Override
        public Boolean apply(PlaylistCursor cursor) {
            return cursor.getTrackForPlay().isPresent();
        }
    };
}
