/*
 * Steps through a track list by index, holding the current position; out-of-range reads return
 * null rather than throwing.
 */
package com.ralvera.android.app.wipermedia.playertools.playlists;

import com.ralvera.android.app.wipermedia.playertools.playlists.interfaces.Playlist;
import com.ralvera.client.media.MediaItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistImpl implements Playlist {

	private final static Logger log = LoggerFactory.getLogger(PlaylistImpl.class);

	protected final List<? extends MediaItem> list;
	protected int currentPosition;

	public PlaylistImpl(List<? extends MediaItem> trackList, int startPos) {
		this.list = trackList;
		// An out-of-range start falls back to 0; for example, size 3 with startPos 5 or -1 starts
		// at 0.
		if (startPos >= 0 && startPos < trackList.size()) {
			currentPosition = startPos;
		} else {
			currentPosition = 0;
		}
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public MediaItem getCurrentTrack() {
		return getTrack(currentPosition);
	}


	@Override
	public MediaItem getNext() {
		// The position advances only when a next track exists, so at the end it stays put and null
		// is returned.
		return hasNext() ? getTrack(++currentPosition) : null;
	}

	@Override
	public MediaItem getPrev() {
		// At position 0 the position is left unchanged and null is returned.
		return currentPosition > 0 ? getTrack(--currentPosition) : null;
	}

	@Override
	public boolean hasNext() {
		// For an empty list this is 0 < -1, so there is no next track.
		return currentPosition < list.size() - 1;
	}


	protected MediaItem getTrack(int pos) {
		return isAvailable(pos) ? list.get(pos) : null;
	}

	protected boolean isAvailable(int pos) {
		return !list.isEmpty() && list.size() > pos && pos >=0;
	}

}
