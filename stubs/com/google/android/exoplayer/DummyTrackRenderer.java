/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The renderer of an unused slot.
 */
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
}
