/*
 * Playlist operations a player exposes: loading tracks from a start position, repeat and shuffle
 * flags, length and the current track.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces;

import com.ralvera.client.media.MediaItem;

import java.util.List;

public interface PlaylistSupport {
	int getPlaylistLength();
	void loadPlaylist(List<? extends MediaItem> trackList, int startPos);

	void setRepeat(boolean repeat);
	boolean isRepeat();
	void setShuffle(boolean shuffle);
	boolean isShuffle();

	MediaItem getCurrentTrack();
}
