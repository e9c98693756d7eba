package com.ralvera;

import android.net.Uri;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;

/**
 * Video player that can load a uri of a given source type, optionally with request headers.
 */
public interface ExtendedVideoPlayer extends VideoControl, PlayerListenerRegistry {
    void setVideoURI(Uri uri, VideoSource.Type type, ImmutableMap<String, String> uriHeaders);
    void setVideoURI(Uri uri, VideoSource.Type type);
    
    /**
     * Opens the video if needed, seeks to the position and starts playing; a seek or start that
     * cannot apply yet is applied once preparation ends.
     */
    void resumeAt(final int position);

    View getView();
    
    boolean isAttached();

    boolean isBuffering();

    /**
     * True while the player's view is attached to a parent (shown full size in the movie screen).
     */
    boolean isFullScreen();

    boolean isPrepared();

    boolean isInPlaybackState();

    Uri getUri();

    /**
     * Drops the listeners waiting for the next prepare.
     */
    void clearPreparedListeners();

    /**
     * Stops playback and releases the media source; the view stays usable for a new uri.
     */
    void stopPlayback();

    void setVideoAsset(String assetName);

    /**
     * Releases the decoder and its surface; setting a uri later prepares again.
     */
    void suspend();
}
