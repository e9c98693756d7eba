/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. The audio renderer; it decodes and plays nothing, so no audio session is opened.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public interface EventListener {
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener, AudioCapabilities audioCapabilities) {
    }

    protected void onAudioSessionId(int audioSessionId) {
    }
}
