/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. A playlist of media segments.
 */
package com.google.android.exoplayer.hls;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public HlsMediaPlaylist(String baseUri) {
        super(baseUri);
    }
}
