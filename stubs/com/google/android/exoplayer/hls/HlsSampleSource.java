/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The samples of an HLS stream; none are loaded.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.SampleSource;

public final class HlsSampleSource implements SampleSource {
    public interface EventListener {
    }

    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, Handler eventHandler, EventListener eventListener) {
    }
}
