/*
 * Declares the read side of a media player that observers can subscribe to: the current track,
 * playlist loading with a start index and sharing mode, the playing status, the video surface and
 * the player state.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces;

import android.view.TextureView;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observable;

import java.util.List;

public interface ObservableMediaPlayer extends Observable<ObservableMediaPlayer> {
	
	public MediaItem			getCurrentTrack();
	public void					loadPlaylist(List<? extends MediaItem> trackList, int startPos, IOMode ioMode);
	public boolean				isPlaying();
	//FIXME: not good to give access to component, this can broke concurrency
	public TextureView	getVideoView();	
	public MediaPlayerState		getState();
}
