package com.ralvera;

/**
 * An action run on an audio focus or call state change.
 */
public interface Runnable2 {
    void execute();
}
