/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. A playlist that lists the variant streams.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<Variant> variants;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
