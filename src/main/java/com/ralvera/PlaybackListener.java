package com.ralvera;

/**
 * Callbacks from the player for errors and completion.
 */
public interface PlaybackListener {

    /**
     * Returns true when the error was handled.
     */
    boolean onError(int what, int extra);

    void onCompletion();

}
