package com.ralvera;

public interface MoviePlayer {
    void setMovie(Movie movie);

    void scheduleHideControls();

    /**
     * Pauses playback; unlike stop, it is meant to let play continue later.
     */
    void pause();

    void cancelHideControls();
}
