/*
 * Adds repeat to the shuffled playlist: with repeat on, the end of the list wraps back to the
 * first track, so hasNext is always true.
 */
package com.ralvera.android.app.wipermedia.playertools.playlists;

import com.ralvera.android.app.wipermedia.playertools.playlists.interfaces.FeaturedPlaylist;
import com.ralvera.client.media.MediaItem;

import java.util.List;

public class FeaturedPlaylistImpl extends ShuffledPlaylist implements FeaturedPlaylist {

	protected boolean repeat;

	public FeaturedPlaylistImpl(List<? extends MediaItem> trackList, int startPos, boolean repeat, boolean shuffle) {
		super(trackList, startPos, shuffle);
		setRepeat(repeat);
	}

	@Override
	public boolean hasNext() {
		return repeat || super.hasNext();
	}

	@Override
	public MediaItem getNext() {
		MediaItem track;
		if (repeat && !super.hasNext()) {
			// Example: three tracks at position 2 with repeat on move to position 0, which is the
			// first track of the shuffled order when shuffle is on.
			currentPosition = 0;
			track = getTrack(currentPosition);
		} else {
			track = super.getNext();
		}
		return track;
	}

	@Override
	public boolean isRepeat() {
		return repeat;
	}

	@Override
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
