/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. One stream of a master playlist: its address and bitrate.
 */
package com.google.android.exoplayer.hls;

public final class Variant {
    public final String url;
    public final int bitrate;

    public Variant(String url, int bitrate) {
        this.url = url;
        this.bitrate = bitrate;
    }
}
