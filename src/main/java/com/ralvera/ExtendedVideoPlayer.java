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
     * Stores a position to seek to later instead of seeking at once.
     */
    void setPendingSeek(final int pos);

    View getView();
    
    boolean isAttached();

    boolean isBuffering();

    boolean isReady();

    boolean isPrepared();

    boolean isInPlaybackState();

    Uri getUri();

    void reset2();
    void setVideoAsset(String assetName);
    void release2();
}
