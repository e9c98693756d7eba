package com.ralvera;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.TrackRenderer;

/**
 * The movie player's engine: renderers, surface, play/pause, position and state.
 */
public interface PlaybackEngine {

    interface EventListener {
        void onPlaybackChanged();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(EventListener listener);

    void initialize();

    void prepare(TrackRenderer[] renderers);

    void pushSurface(TrackRenderer videoRenderer, Surface surface);

    void pushSurfaceBlocking(TrackRenderer videoRenderer, Surface surface);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getBufferedPosition();

    int getBufferedPercentage();

    long getDuration();

    void stop();

    void release();
}
