/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The video renderer; it decodes and draws nothing.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, Handler eventHandler, EventListener eventListener) {
    }
}
