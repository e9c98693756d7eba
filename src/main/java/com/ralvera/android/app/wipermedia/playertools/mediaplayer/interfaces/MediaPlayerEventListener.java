/*
 * Callbacks for a media player's prepared, completion, buffering and error events; onError returns
 * a boolean to its caller.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces;

import android.media.MediaPlayer;

public interface MediaPlayerEventListener {

	void onPrepared(MediaPlayer mediaPlayer);

	void onCompletion(MediaPlayer mediaPlayer);

	void onBufferingUpdate(MediaPlayer mediaPlayer, int percent);

	boolean onError(MediaPlayer mPlayer, int what, int extra);
}
