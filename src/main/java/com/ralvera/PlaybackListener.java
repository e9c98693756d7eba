package com.ralvera;

/**
 * Callbacks from the player for info events and completion.
 */
public interface PlaybackListener {

    /**
     * Returns true when the event was handled.
     */
    boolean onInfo(int what, int extra);

    void onCompletion();

}
