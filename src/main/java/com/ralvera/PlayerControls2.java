package com.ralvera;

/**
 * Playback commands including key dispatch and resizing.
 */
public interface PlayerControls2 {

    void onCompletion();

    void onPrepared();

    void onBufferingUpdate(int percent);

    boolean dispatchKey(int keyCode, int keyAction);

    void setSize(int w, int h);

}
