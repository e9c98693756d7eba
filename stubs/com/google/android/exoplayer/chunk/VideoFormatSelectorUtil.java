/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Chooses the video variants the display can show; every variant is kept.
 */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.hls.Variant;

import java.util.List;

public final class VideoFormatSelectorUtil {
    private VideoFormatSelectorUtil() {
    }

    public static int[] selectVideoFormats(List<Variant> variants, int viewportWidth, int viewportHeight)
            throws MediaCodecUtil.DecoderQueryException {
        int[] indices = new int[variants.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
