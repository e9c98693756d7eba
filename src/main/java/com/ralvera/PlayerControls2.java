package com.ralvera;

/**
 * MediaPlayer events as MediaPlayerListenerAdapter passes them on: completion, prepared,
 * buffering, error and video size.
 */
public interface PlayerControls2 {

    void onCompletion();

    void onPrepared();

    void onBufferingUpdate(int percent);

    boolean onError(int what, int extra);

    void setSize(int w, int h);

}
