/*
 * What a player exposes to its UI: state, duration, position, seeking, buffering percentage and
 * the TextureView that video is drawn into.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces;

import android.view.TextureView;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

public interface UIFeatures {
	MediaPlayerState getState();

	int getDuration();

	int getCurrentPosition();

	void seekTo(int pos);

	TextureView getVideoView();

	int getBufferPercentage();
}
