/*
 * Names the lifecycle states a media player wrapper can report.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

public enum MediaPlayerState {
	
	PLAYING,
	PAUSED,
	IDLE,
	PREPARING,
	PREPARED,
	ERROR,
	PAUSED_BY_FOCUS,
	PLAYBACK_COMPLETED;
	
}
