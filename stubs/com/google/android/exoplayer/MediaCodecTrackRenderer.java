/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. A renderer that would decode with MediaCodec; it decodes nothing.
 */
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public final CodecCounters codecCounters = new CodecCounters();
}
