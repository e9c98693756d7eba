/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Receives subtitle cues.
 */
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
