/*
 * Builds an audio-only renderer set for one progressive URI. A BandwidthMeter observes the URI
 * data source, an extractor sample source reads from it, and a single MediaCodec audio renderer
 * goes into slot 1 of the four-slot array passed to the callback. Instances come only from the
 * nested Builder, after PlayerBuilder.build has checked the user agent and URL.
 */
package com.ralvera;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

public final class DirectAudioRendererBuilder
        extends MediaRendererBuilder<RendererBuilderCallback> {

    private DirectAudioRendererBuilder(Builder builder) {
        super(builder.context, builder.handler, builder.eventListener,
                builder.userAgent, builder.url);
    }

    /**
     * There is nothing to stop, since buildRenderers completes synchronously before returning.
     */
    @Override
    public final void cancel() {}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void buildRenderers(RendererBuilderCallback2 callback) {
        DefaultAllocator loadControl = new DefaultAllocator();
        BandwidthMeter bandwidthMeter = new BandwidthMeter();
        DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, loadControl);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
                sampleSource, handler, this.eventListener, AudioCapabilities.getCapabilities(context));

        // Four slots by position, with audio at index 1; the callback replaces the null slots with
        // dummy renderers.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[1] = audioRenderer;
        callback.onRenderersBuilt(renderers, bandwidthMeter);
    }

    public static final class Builder extends PlayerBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected final MediaRendererBuilder createRendererBuilder() {
            return new DirectAudioRendererBuilder(this);
        }
    }
}
