/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Where a renderer's samples come from.
 */
package com.google.android.exoplayer;

public interface SampleSource {
}
