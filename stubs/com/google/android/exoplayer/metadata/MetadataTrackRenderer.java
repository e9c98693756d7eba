/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The timed-metadata renderer; it renders nothing.
 */
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public final class MetadataTrackRenderer<T> extends TrackRenderer {
    public interface MetadataRenderer<T> {
    }

    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> parser, MetadataRenderer<T> renderer, Looper looper) {
    }
}
