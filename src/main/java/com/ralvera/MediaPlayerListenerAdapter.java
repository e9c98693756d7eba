package com.ralvera;

import android.media.MediaPlayer;

/**
 * Routes the five MediaPlayer callbacks to one PlayerControls2: completion -> onCompletion(),
 * prepared -> onPrepared(), buffering update -> onBufferingUpdate(percent), video size ->
 * setSize(width, height), error -> onError(what, extra).
 */
public final class MediaPlayerListenerAdapter implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    private final PlayerControls2 callbacks;

    public MediaPlayerListenerAdapter(PlayerControls2 callbacks) {
        this.callbacks = Preconditions.checkNotNull(callbacks);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callbacks.onCompletion();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        callbacks.onPrepared();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callbacks.onBufferingUpdate(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        callbacks.setSize(width, height);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return callbacks.onError(what, extra);
    }
}
