/*
 * Adapter registered on an Android MediaPlayer as its completion, error and prepared listener,
 * forwarding each event unchanged to the single MediaPlayerEventListener given at construction. It
 * keeps no state of its own, so every decision is made by that listener.
 */
package com.ralvera.android.app.wipermedia.playertools;

import android.media.MediaPlayer;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.MediaPlayerEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerEventsManager implements MediaPlayer.OnCompletionListener,
                                                    MediaPlayer.OnErrorListener,
                                                    MediaPlayer.OnPreparedListener
{
    private static final Logger log = LoggerFactory.getLogger(MediaPlayerEventsManager.class);

    private final MediaPlayerEventListener mediaPlayerEventListener;

    public MediaPlayerEventsManager(final MediaPlayerEventListener mediaPlayerEventsListener)
    {
        this.mediaPlayerEventListener = mediaPlayerEventsListener;
    }

    @Override
    public void onCompletion(final MediaPlayer mp)
    {
        mediaPlayerEventListener.onCompletion(mp);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        // The returned boolean goes back to MediaPlayer: true marks the error handled, while false
        // makes the player also call onCompletion.
        return mediaPlayerEventListener.onError(mp, what, extra);
    }

    @Override
    public void onPrepared(final MediaPlayer mp)
    {
        mediaPlayerEventListener.onPrepared(mp);

    }
}
