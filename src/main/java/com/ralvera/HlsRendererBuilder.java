/*
 * Builds HLS renderers asynchronously. buildRenderers creates a ManifestCallback that loads the
 * playlist once on the handler's looper. When the playlist arrives, a master playlist's variants
 * are narrowed using the display size, and a new capped BandwidthMeter and an HTTP data source
 * carrying the request headers feed an HlsChunkSource. One HlsSampleSource then drives video,
 * audio, caption and ID3 renderers, which are returned through the renderer callback, while
 * manifest and decoder-query errors go to its onRenderersError. cancel marks the pending callback
 * so a late result or error is dropped, and the audio renderer stores its session id for
 * AUDIO_SESSION_ID.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A {@link MediaRendererBuilder} for HLS.
 */
public class HlsRendererBuilder extends MediaRendererBuilder<TrackSelectionSource> {

    /**
     * Reads the last session id reported by the audio renderer, or 0 before any has been reported.
     */
    public static final Function<HlsRendererBuilder, Integer> AUDIO_SESSION_ID =
            new AudioSessionIdFunction();

    static final Logger logger = Loggers.getLogger(HlsRendererBuilder.class, Markers.player);
    private final ImmutableMap<String, String> requestHeaders;
    /**
     * Copied from the builder's startPosition and applied as maxEstimate on each BandwidthMeter
     * created for a manifest.
     */
    private long maxBitrate = Long.MAX_VALUE;
    private Optional<BandwidthMeter> bandwidthMeter = Optional.absent();
    /**
     * Present from buildRenderers until cancel; holds the callback that a cancel must silence.
     */
    private Optional<ManifestCallback> manifestCallback = Optional.absent();
    int audioSessionId;

    private HlsRendererBuilder(Builder builder) {
        super(builder.context, builder.handler, builder.eventListener,
                builder.userAgent, builder.url);
        this.requestHeaders = builder.headers;
        this.maxBitrate = builder.startPosition;
    }

    @Override
    public final void cancel() {
        // Without a pending callback, as before any build or after an earlier cancel, this does
        // nothing.
        if (manifestCallback.isPresent()) {
            ManifestCallback callback = manifestCallback.get();
            // The flag makes both manifest handlers return early, and clearing owner stops the
            // callback from reaching this builder.
            callback.cancelled = true;
            callback.owner = Optional.absent();
            manifestCallback = Optional.absent();
        }
    }

    @Override
    public final void buildRenderers(RendererBuilderCallback2 rendererCallback) {
        // Each build gets a new callback with its own fetcher, replacing the reference to any
        // earlier one.
        this.manifestCallback = Optional.of(new ManifestCallback(this, rendererCallback));
        ManifestCallback callback = manifestCallback.get();

        final ManifestFetcher<HlsPlaylist> manifestFetcher = callback.manifestFetcher;
        // Runs once, since the callback was just created with this builder as its owner.
        for (HlsRendererBuilder outer: callback.owner.asSet()) {
            Looper looper = outer.handler.getLooper();
            manifestFetcher.singleLoad(looper, callback);
        }
    }

    static final class AudioSessionIdFunction implements Function<HlsRendererBuilder, Integer> {

        @Override
        public final Integer apply(HlsRendererBuilder input) {
            return input.audioSessionId;
        }

    }

    /**
     * An inner class, so its code can read the enclosing builder's fields, and the nested audio
     * renderer can write the session id back to it.
     */
    final class ManifestCallback implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

        private final RendererBuilderCallback2 rendererCallback;
        final ManifestFetcher<HlsPlaylist> manifestFetcher;
        boolean cancelled;
        Optional<HlsRendererBuilder> owner = Optional.absent();

        public ManifestCallback(HlsRendererBuilder owner,
                                RendererBuilderCallback2 rendererCallback) {
            this.owner = Optional.fromNullable(owner);
            this.rendererCallback = rendererCallback;

            HlsPlaylistParser manifestParser;
            manifestParser = new HlsPlaylistParser();
            // The playlist is fetched through a data source that has no transfer listener, so
            // playlist downloads are not counted by any BandwidthMeter.
            manifestFetcher = new ManifestFetcher<HlsPlaylist>(
                    Checks.checkNotNull(owner.uri).toString(),
                    createDataSourceFactory(owner, null), manifestParser);
        }

        /**
         * Makes a new HTTP data source for the user agent that reports transfers to the given
         * listener, and copies every request header into its request properties under that map's
         * lock.
         */
        private DefaultHttpDataSource createDataSourceFactory(HlsRendererBuilder owner, TransferListener bandwidthMeter) {
            DefaultHttpDataSource dataSourceFactory = new DefaultHttpDataSource(owner.userAgent, bandwidthMeter);
            if (owner.requestHeaders != null) {
                // Iterates the enclosing builder's headers after checking the owner's; both are
                // the same builder, because the callback is created with this.
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // A null header name or value throws here and aborts building the data source.
                    Preconditions.checkNotNull(key);
                    Preconditions.checkNotNull(value);
                    synchronized (dataSourceFactory.requestProperties) {
                        dataSourceFactory.requestProperties.put(key, value);
                    }
                }
            }
            return dataSourceFactory;
        }

        @Override
        public final void onSingleManifestError(IOException exception) {
            // After cancel the error is dropped, and the renderer callback hears nothing.
            if (cancelled) {
                return;
            }
            rendererCallback.onRenderersError(exception);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onSingleManifest(HlsPlaylist result) {
            if (cancelled) {
                return;
            }
            for (HlsRendererBuilder outer : owner.asSet()) {
                Context context = outer.context;
                // Stays null for a media playlist, which has no variants to choose between.
                int[] variantIndices = null;
                if (result instanceof HlsMasterPlaylist) {
                    HlsMasterPlaylist playlist = (HlsMasterPlaylist) result;
                    try {
                        List<Variant> variants = playlist.variants;
                        // Variants are selected for the physical display size.
                        Point displaySize;
                        // On pre-23 BRAVIA models that report the named panel feature, a 3840x2160
                        // size is assumed rather than queried.
                        if (Util.SDK_INT < 23 && Util.MODEL != null && Util.MODEL.startsWith("BRAVIA")
                                && context.getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
                            displaySize = new Point(3840, 2160);
                        } else {
                            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                                    .getDefaultDisplay();
                            displaySize = new Point();
                            // Each branch uses the most exact size query its SDK level offers: the
                            // mode's physical size on 23 and up, the real size on 17 and up,
                            // getSize on 16, and the deprecated width and height below that.
                            if (Util.SDK_INT >= 23) {
                                Display.Mode mode = display.getMode();
                                displaySize.x = mode.getPhysicalWidth();
                                displaySize.y = mode.getPhysicalHeight();
                            } else if (Util.SDK_INT >= 17) {
                                display.getRealSize(displaySize);
                            } else if (Util.SDK_INT >= 16) {
                                display.getSize(displaySize);
                            } else {
                                displaySize.x = display.getWidth();
                                displaySize.y = display.getHeight();
                            }
                        }
                        // Returns the indices of the variants to use for a viewport of this size;
                        // the call can throw while querying decoders.
                        variantIndices =
                                VideoFormatSelectorUtil.selectVideoFormats(variants, displaySize.x, displaySize.y);
                    } catch (MediaCodecUtil.DecoderQueryException e) {
                        logger.error("decoder error, manifest = {}. {}",
                                result, GeneralUtils.describeThrowable(e));
                        // A decoder failure ends this build with an error and no renderers.
                        rendererCallback.onRenderersError(e);
                        return;
                    }
                }

                // A new meter is made for each manifest, capped by maxBitrate and kept on the
                // builder.
                BandwidthMeter bandwidthMeter = new BandwidthMeter();
                bandwidthMeter.maxEstimate = maxBitrate;
                outer.bandwidthMeter = Optional.of(bandwidthMeter);

                Handler mainHandler = outer.handler;
                DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator());
                TrackSelectionSource sourceListener = outer.eventListener;
                // This data source reports to the meter, so segment downloads drive the estimate
                // that is handed to the chunk source.
                DefaultHttpDataSource baseDataSource = createDataSourceFactory(outer, bandwidthMeter);
                HlsChunkSource chunkSource = new HlsChunkSource(baseDataSource,
                        Checks.checkNotNull(outer.uri).toString(),
                        result, bandwidthMeter,
                        variantIndices);
                // A single sample source feeds all four renderers, so they consume tracks from the
                // same chunk stream.
                HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, mainHandler, sourceListener);
                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, mainHandler, sourceListener);
                AudioSessionRenderer audioRenderer = new AudioSessionRenderer(
                        sampleSource, mainHandler, sourceListener, AudioCapabilities.getCapabilities(context));
                MetadataTrackRenderer<Map<String, Object>> id3Renderer = new MetadataTrackRenderer<Map<String, Object>>(sampleSource,
                        new Id3Parser(), sourceListener, mainHandler.getLooper());
                Eia608TrackRenderer captionsRenderer = new Eia608TrackRenderer(sampleSource, sourceListener, mainHandler.getLooper());
                // Slot order matches the other builders: video at 0, audio at 1, text or captions
                // at 2, and ID3 metadata at 3.
                TrackRenderer[] renderers = new TrackRenderer[4];
                renderers[0] = videoRenderer;
                renderers[1] = audioRenderer;
                renderers[3] = id3Renderer;
                renderers[2] = captionsRenderer;
                rendererCallback.onRenderersBuilt(renderers, bandwidthMeter);
            }
        }

        final class AudioSessionRenderer extends MediaCodecAudioTrackRenderer {

            AudioSessionRenderer(SampleSource sampleSource, Handler handler,
                                 MediaCodecAudioTrackRenderer.EventListener eventListener,
                                 AudioCapabilities audioCapabilities) {
                super(sampleSource, handler, eventListener, audioCapabilities);
            }

            @Override
            protected final void onAudioSessionId(int audioSessionId) {
                super.onAudioSessionId(audioSessionId);
                logger.debug("audio session id: {}", audioSessionId);
                // Stored on the enclosing builder, where AUDIO_SESSION_ID reads it.
                HlsRendererBuilder.this.audioSessionId = audioSessionId;
            }
        }
    }

    public static final class Builder extends PlayerBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected final MediaRendererBuilder createRendererBuilder() {
            return new HlsRendererBuilder(this);
        }
    }
}
