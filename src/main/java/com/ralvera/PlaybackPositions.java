package com.ralvera;

import android.widget.MediaController;

/**
 * Keeps a seek position within the playing media.
 */
public final class PlaybackPositions {
    private PlaybackPositions() {
    }

    /**
     * The position, at least 0 and, when the duration is known, at most the duration.
     */
    public static int clampPosition(MediaController.MediaPlayerControl player, int msec) {
        final int duration = player.getDuration();
        final int position = Math.max(0, msec);
        return duration > 0 ? Math.min(position, duration) : position;
    }
}
