package com.ralvera;

public interface MoviePlayer {
    void setMovie(Movie movie);

    void play();

    /**
     * Pauses playback; unlike stop, it is meant to let play continue later.
     */
    void pause();

    void stop();
}
