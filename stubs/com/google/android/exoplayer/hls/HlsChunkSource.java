/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Picks the chunks of a playlist to load; none are loaded.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

public final class HlsChunkSource {
    public final HlsPlaylist playlist;

    public HlsChunkSource(DefaultHttpDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
                          BandwidthMeter bandwidthMeter, int[] variantIndices) {
        this.playlist = playlist;
    }
}
