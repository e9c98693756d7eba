/*
 * Read-only view of a player's readiness, state, duration, position and buffer percentage.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

public interface PlayerStatus {

    boolean isReady();

    MediaPlayerState getState();

    int getDuration();

    int getCurrentPosition();

    int getBufferPercentage();


    /**
     * Shared Guava function that maps a PlayerStatus to its getState result, for transforms and
     * filters over players.
     */
    Function<PlayerStatus, MediaPlayerState> STATE_FUNCTION = new StateFunction();

    final class StateFunction implements Function<PlayerStatus, MediaPlayerState> {

        @Override
        public final MediaPlayerState apply(PlayerStatus input) {
            return input.getState();
        }

    }
}
