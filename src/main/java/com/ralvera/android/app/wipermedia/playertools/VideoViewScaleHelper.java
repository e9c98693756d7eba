package com.ralvera.android.app.wipermedia.playertools;

import android.content.Context;
import android.util.Pair;

/**
 * Scales a video view so that the video keeps its aspect ratio inside the view: the longer side
 * of the view is shrunk (a 16:9 video in a square view gets the scale (1, 0.5625)).
 */
public final class VideoViewScaleHelper {

    public Pair<Float, Float> computeScale(Context context, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        final float viewRatio = (float) viewWidth / viewHeight;
        final float videoRatio = (float) videoWidth / videoHeight;
        return viewRatio > videoRatio
                ? Pair.create(videoRatio / viewRatio, 1f)
                : Pair.create(1f, viewRatio / videoRatio);
    }
}
