/*
 * Hands out playlist tracks as futures and asks a MediaItemResolver for a URI when a track is not
 * valid. Each getter follows the inherited repeat and shuffle rules, and a missing track yields an
 * already cancelled future instead of null.
 */
package com.ralvera.android.app.wipermedia.playertools.playlists;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MediaItemResolver;
import com.ralvera.client.media.MediaItem;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriFetcherPlaylist extends FeaturedPlaylistImpl {

	private final static Logger log = LoggerFactory.getLogger(UriFetcherPlaylist.class);

	private final MediaItemResolver uriFetcher;


	public UriFetcherPlaylist(Params params) {
		super(params.trackList, params.startPos, params.repeat, params.shuffle);
		uriFetcher = params.uriFetcher;
	}

	public ListenableFuture<MediaItem> getTrackForPlay() {
		MediaItem track = getCurrentTrack();
		return track != null ? checkTrackUri(track) : Futures.<MediaItem>immediateCancelledFuture();
	}

	public ListenableFuture<MediaItem> getNextTrackForPlay() {
		// getNext moves the position, so this call also advances the playlist; with repeat on,
		// hasNext holds at the end and the list wraps.
		return hasNext() ? checkTrackUri(getNext()) : Futures.<MediaItem>immediateCancelledFuture();
	}

	public ListenableFuture<MediaItem> getPrevTrackForPlay() {
		// This check keeps getPrev's null at position 0 from reaching checkTrackUri, which calls
		// isValid on the track.
		return currentPosition > 0 ? checkTrackUri(getPrev()) : Futures.<MediaItem>immediateCancelledFuture();
	}


	// Tracks without a valid uri get it fetched before playing
	private ListenableFuture<MediaItem> checkTrackUri(MediaItem track) {
		ListenableFuture<MediaItem> future;
		if (track.isValid()) {
			future = Futures.immediateFuture(track);
		} else {
			log.warn("fetching uri for track {}", track.getID());
			future = (ListenableFuture<MediaItem>) uriFetcher.resolve(track);
		}
		return future;
	}


	/**
	 * Lombok makes the fields private and final with getters, and generates a builder class named
	 * Builder.
	 */
	@Value
	@Builder(builderClassName = "Builder")
	public static final class Params {
		MediaItemResolver uriFetcher;
		List<? extends MediaItem> trackList;
		int startPos;
		boolean repeat;
		boolean shuffle;
	}

}
