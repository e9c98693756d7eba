/*
 * Builds video, audio and text renderers for one progressive URI, all reading from a single
 * extractor sample source whose data source reports to a new BandwidthMeter. The renderers occupy
 * slots 0, 1 and 2 of a four-slot array handed to the callback, which fills slot 3 with a dummy
 * renderer. Instances come only from the nested Builder.
 */
package com.ralvera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class DirectVideoRendererBuilder
        extends MediaRendererBuilder<RendererBuilderCallback> {

    private DirectVideoRendererBuilder(Builder builder) {
        super(builder.context, builder.handler, builder.eventListener,
                builder.userAgent, builder.url);
    }

    /**
     * There is nothing to stop, since building finishes inside buildRenderers.
     */
    @Override
    public final void cancel() {}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void buildRenderers(RendererBuilderCallback2 callback) {
        DefaultAllocator loadControl = new DefaultAllocator();
        BandwidthMeter bandwidthMeter = new BandwidthMeter();
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

        // One sample source is shared, so every renderer consumes tracks from the same extracted
        // stream.
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, loadControl);
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, handler, this.eventListener);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
                sampleSource, handler, this.eventListener, AudioCapabilities.getCapabilities(context));
        // Uses the handler's looper, which PlayerBuilder.build guarantees is set, defaulting to
        // the main looper.
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, this.eventListener, handler.getLooper());

        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        callback.onRenderersBuilt(renderers, bandwidthMeter);
    }

    public static final class Builder extends PlayerBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected final MediaRendererBuilder createRendererBuilder() {
            // Called by PlayerBuilder.build only after its checks and defaults have run.
            return new DirectVideoRendererBuilder(this);
        }
    }

}
