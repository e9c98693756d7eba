package com.ralvera;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PlaybackEngine over an ExoPlayer with four renderers (video, audio, text, metadata).
 */
public final class DefaultPlaybackEngine implements PlaybackEngine, ExoPlayer.Listener {
    private static final int RENDERER_COUNT = 4;
    private static final int MSG_SET_SURFACE = 1;

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private ExoPlayer player;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void initialize() {
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
    }

    @Override
    public void prepare(TrackRenderer[] renderers) {
        player.prepare(renderers);
    }

    @Override
    public void pushSurface(TrackRenderer videoRenderer, Surface surface) {
        player.sendMessage(videoRenderer, MSG_SET_SURFACE, surface);
    }

    @Override
    public void pushSurfaceBlocking(TrackRenderer videoRenderer, Surface surface) {
        player.blockingSendMessage(videoRenderer, MSG_SET_SURFACE, surface);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (EventListener listener : listeners) {
            listener.onPlaybackChanged();
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
