/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The decoder counters of a renderer; nothing is decoded, so they stay empty.
 */
package com.google.android.exoplayer;

public final class CodecCounters {
}
