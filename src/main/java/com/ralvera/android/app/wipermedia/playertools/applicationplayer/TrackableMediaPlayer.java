/*
 * Adds analytics to the headless player facade: each loadPlaylist passes the list to the shared
 * player first, then maps the IOMode to a MixPanel play source and logs SONG_PLAYED for the
 * starting item. It keeps its own singleton in a separate AtomicReference, so it is a different
 * object from the one HeadlessApplicationPlayer.getInstance returns, and each of the two registers
 * as an observer of the app's player.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;

import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.client.media.MediaItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrackableMediaPlayer extends HeadlessApplicationPlayer{
	
	private static final Logger log = LoggerFactory.getLogger(TrackableMediaPlayer.class);
	private static final AtomicReference<TrackableMediaPlayer> instance = new AtomicReference<>();

	private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();

	private TrackableMediaPlayer(Context context) {
		super(context);
		trackingSupport.onCreated(context);
	}
	
	/**
	 * If two threads race, the object that loses compareAndSet is dropped, yet its constructor has
	 * already registered it as an observer and called onCreated.
	 */
	public static TrackableMediaPlayer getInstance(Context context){				
		TrackableMediaPlayer mediaPlayer = instance.get();
		if (mediaPlayer == null) {
			mediaPlayer = new TrackableMediaPlayer(context.getApplicationContext());
			if (!instance.compareAndSet(null, mediaPlayer)) {
				mediaPlayer = instance.get();
			}
		}
		
		return mediaPlayer;
	}

	/**
	 * Each event is flushed as soon as it is tracked.
	 */
	private void track(MixPanel.Event event){
		trackingSupport.track(event);
		trackingSupport.flushEvents();
	}

	/**
	 * SEARCH and PLAYLIST both count as FROM_DISCOVER; any mode not listed yields null, and
	 * loadPlaylist then logs nothing.
	 */
	private static MixPanel.Event.SongPlayed getMixPanelPlayMethod(IOMode ioMode) {
		MixPanel.Event.SongPlayed mixPanelPlayMethod = null;

		switch (ioMode) {
			case SEARCH:
			case PLAYLIST:
                mixPanelPlayMethod = MixPanel.Event.SongPlayed.FROM_DISCOVER;
                break;
            case IN:
                mixPanelPlayMethod = MixPanel.Event.SongPlayed.FROM_INBOX;
                break;
            case OUT:
                mixPanelPlayMethod = MixPanel.Event.SongPlayed.FROM_OUTBOX;
                break;
			case FAVORITE:
				mixPanelPlayMethod = MixPanel.Event.SongPlayed.FROM_FAVORITES;
				break;
			case CHAT:
				mixPanelPlayMethod = MixPanel.Event.SongPlayed.FROM_CHAT;
				break;
			default:
				break;
        }

		return mixPanelPlayMethod;
	}

	@Override
	public void loadPlaylist(List<? extends MediaItem> playList, int startPosition, IOMode ioMode){
		super.loadPlaylist(playList, startPosition, ioMode);

		log.warn("SONG_PLAYED Event, ioMode is {}", ioMode.toString());

		MixPanel.Event.SongPlayed mixPanelPlayMethod = getMixPanelPlayMethod(ioMode);

		if (mixPanelPlayMethod != null && startPosition >= 0 && startPosition < playList.size()) {
			// Logs the item at startPosition, the track that starts; a position outside the list
			// (such as -1) starts nothing and is not logged.
			final MediaItem mediaItem = playList.get(startPosition);
			// isShuffle is read after the load, which passed the current shuffle mode on, so the
			// event carries the mode the list plays in.
			track(MixPanel.Event.SONG_PLAYED(mixPanelPlayMethod, mediaItem, isShuffle()));
		}
	}
}
