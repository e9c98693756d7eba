/*
 * Closeable playback contract with start, stop and a query for whether playback is running.
 */
package com.ralvera;

import java.io.Closeable;

public interface AnimationComposition extends Closeable {

    void start();

    void stop();

    boolean isPlaying();
}
