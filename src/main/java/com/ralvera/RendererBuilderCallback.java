/*
 * Receives renderer-building results and renderer events for a VideoPlaybackController. Video size
 * changes and build errors fan out to the controller's listeners. A successful build fills empty
 * slots with dummy renderers, hands the video renderer to the surface, prepares the player, and
 * records the bandwidth meter and codec counters. The player field is dereferenced without a
 * check, so it must be set first, as VideoPlayer.prepare does.
 */
package com.ralvera;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

import java.util.Map;

public class RendererBuilderCallback
        implements RendererBuilderCallback2,
                   MediaCodecAudioTrackRenderer.EventListener,
                   MediaCodecVideoTrackRenderer.EventListener,
                   MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>,
                   TextRenderer,
                   BandwidthMeter.EventListener,
                   HlsSampleSource.EventListener {

    public VideoPlaybackController player;
    public TrackFormat audioRenderer;
    private CodecCounters codecCounters;
    private BandwidthMeter bandwidthMeter;

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (VideoPlaybackController.Listener listener : player.listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public final void onRenderersError(Exception e) {
        final VideoPlaybackController outer = player;
        for (VideoPlaybackController.Listener listener : outer.listeners) {
            listener.onError(e);
        }
        // After an error the building state is 1, the value release also sets, and listeners are
        // then told of the change.
        outer.rendererBuildingState = 1;
        outer.notifyStateChanged();
    }

    @Override
    public final void onRenderersBuilt(TrackRenderer[] renderers,
                                       BandwidthMeter bandwidthMeter) {
        final VideoPlaybackController outer = player;
        // Assumes four slots, which every builder here allocates; a null slot becomes a
        // DummyTrackRenderer so prepare receives a full array.
        for (int i = 0; i < 4; i++) {
            if (renderers[i] == null) {
                renderers[i] = new DummyTrackRenderer();
            }
        }
        // The video renderer is stored before updateSurface so the surface goes to the new
        // renderer, and only then is the player prepared.
        outer.videoRenderer = renderers[0];
        outer.updateSurface(false);
        outer.player.prepare(renderers);
        outer.rendererBuildingState = 3;

        this.bandwidthMeter = bandwidthMeter;
        this.codecCounters = null;
        // Counters come from slot 0 when it holds a MediaCodec renderer, otherwise from slot 1;
        // for the audio-only builder slot 0 is a dummy, so the audio counters are used.
        if (renderers[0] instanceof MediaCodecTrackRenderer) {
            this.codecCounters = ((MediaCodecTrackRenderer) renderers[0]).codecCounters;
        } else if (renderers[1] instanceof MediaCodecTrackRenderer) {
            this.codecCounters = ((MediaCodecTrackRenderer) renderers[1]).codecCounters;
        }
    }
}
