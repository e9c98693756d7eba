/*
 * Keeps a reordered copy of the tracks for shuffle. While shuffle is on, currentPosition indexes
 * that copy, and the overridden getTrack and hasNext read from it. Switching shuffle on or off
 * moves the position between the copy and the original list so that the current track stays the
 * same.
 */
package com.ralvera.android.app.wipermedia.playertools.playlists;

import com.google.common.collect.Lists;
import com.ralvera.client.media.MediaItem;

import java.util.Collections;
import java.util.List;

public class ShuffledPlaylist extends PlaylistImpl {

	protected boolean shuffle;

	private List<MediaItem> shuffledList = Lists.newCopyOnWriteArrayList();


	public ShuffledPlaylist(List<? extends MediaItem> trackList, int startPos, boolean shuffle) {
		super(trackList, startPos);
		setShuffle(shuffle);
	}


	public void setShuffle(boolean shuffle) {
		if (shuffle) {
			prepareShuffledList();
		} else {
			// shuffle still holds the old value here, so with shuffle on the current track is read
			// from the shuffled copy before its index in the original list is found; this is why
			// the flag is assigned last.
			MediaItem currentTrack = getCurrentTrack();
			currentPosition = list.indexOf(currentTrack);
			shuffledList = Lists.newCopyOnWriteArrayList();
		}
		this.shuffle = shuffle;
	}

	// Current track goes first, the rest follows in random order
	private void prepareShuffledList() {
		MediaItem headTrack = getCurrentTrack();
		shuffledList = Lists.newCopyOnWriteArrayList(list);
		shuffledList.remove(headTrack);
		Collections.shuffle(shuffledList);
		shuffledList.add(0, headTrack);
		// Position 0 now points at the track that was current, so turning shuffle on does not
		// change what plays.
		currentPosition = 0;
	}


	@Override
	public boolean hasNext() {
		return shuffle ? hasNextInShuffledList() : super.hasNext();
	}

	public boolean hasNextInShuffledList() {
	    return currentPosition < shuffledList.size() - 1;
	  }

	@Override
	protected MediaItem getTrack(int pos) {
		return shuffle ? getFromShuffledList(pos) : super.getTrack(pos);
	}

	protected MediaItem getFromShuffledList(int pos) {
		return isAvailableInShuffledList(pos) ? shuffledList.get(pos) : null;
	}

	protected boolean isAvailableInShuffledList(int pos) {
		return !shuffledList.isEmpty() && shuffledList.size() > pos && pos >=0;
	}


	public boolean isShuffle() {
		return shuffle;
	}
}
