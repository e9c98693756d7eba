/*
 * Contract for a sound that can be played, stopped, checked for loading and set to loop.
 */
package com.ralvera.android.utils;

public interface Sound {
    void play();
    void stop();
    boolean isLoaded();
    boolean isRepeated();
    void setRepeated(boolean repeated);
}
