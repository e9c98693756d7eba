/*
 * Plays a list of tracks by fetching each track's URI through a UriFetcherPlaylist and feeding it
 * to the underlying player. loadPlaylist, next and previous each ask the playlist for a track
 * future, hand it to TrackObserver and set PREPARING. When the future succeeds and still matches
 * the current track, playNewSource starts it; a failure that was not a cancellation stops playback
 * and shows a connection toast one second later. Every setState call also notifies observers,
 * which is how focus handling and other listeners learn of changes.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.playlists.UriFetcherPlaylist;
import com.ralvera.android.app.wipermedia.playertools.service.interfaces.ServicePlayerCommands;
import com.ralvera.android.utils.OperationListener;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.MediaUriFetcher;
import com.ralvera.utils.Try;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistMediaPlayerImpl extends SurfaceMediaPlayer implements ServicePlayerCommands,
	Observable<ServicePlayerCommands> {

	private static final Logger log = LoggerFactory.getLogger(PlaylistMediaPlayerImpl.class);

	//FIXME: move out notificationShown / force disable of notification - in service? anywhere else?
	private boolean						notificationShown;
	
	/**
	 * Replaced on every loadPlaylist; it is null before the first load, and the getters then
	 * report an empty list with shuffle and repeat off.
	 */
	private UriFetcherPlaylist		mediaPlaylist;
	private final TrackObserver		trackObserver;
	private final MediaUriFetcher	uriFetcher;

	/**
	 * Backs all the Observable methods and is built with this player as the observed object.
	 */
	private final ObservableSupport<ServicePlayerCommands>	observableSupport = new ObservableSupport<ServicePlayerCommands>(this);


	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	public PlaylistMediaPlayerImpl() {

		super();
		trackObserver = new TrackObserver();
		uriFetcher = WiperMedia.getUriFetcher();
	}


	////////////////////////////////////////////////////////////////////////////
	// Public methods, getters / setters, inherited methods
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void loadPlaylist(List<? extends MediaItem> trackList, int startPos) {

		//stop / clean previous state
		stop();

		// isRepeat and isShuffle still read the old playlist here, so the settings carry over to
		// the new one; on a first load both are false.
		mediaPlaylist = new UriFetcherPlaylist(UriFetcherPlaylist.Params.builder()
				.uriFetcher(this.uriFetcher)
				.trackList(trackList)
				.startPos(startPos)
				.repeat(isRepeat())
				.shuffle(isShuffle())
				.build()
				);

		// Starts fetching the URI of the start track; playback begins only when TrackObserver
		// receives it.
		trackObserver.watchForOperation(mediaPlaylist.getTrackForPlay());

		// stop has already set IDLE, so observers see IDLE and then PREPARING.
		setState(MediaPlayerState.PREPARING);
	}

	@Override
	public void next() {

		// Without a next track playback stops, which is also where a completed last track ends up
		// through onPlayerCompletion.
		if (mediaPlaylist != null && mediaPlaylist.hasNext()) {
			trackObserver.watchForOperation(mediaPlaylist.getNextTrackForPlay());
			setState(MediaPlayerState.PREPARING);
		} else {
			stop();
		}
	}

	@Override
	public void previous() {
		// There is no end check here; the playlist decides which track counts as previous.
		if (mediaPlaylist != null) {
			trackObserver.watchForOperation(mediaPlaylist.getPrevTrackForPlay());
			setState(MediaPlayerState.PREPARING);
		}
	}

	public MediaItem getCurrentTrack() {
		return (mediaPlaylist == null) ? null : mediaPlaylist.getCurrentTrack();
	}

	@Override
	public boolean isShuffle() {
		return (mediaPlaylist != null) && mediaPlaylist.isShuffle();
	}

	@Override
	public void setShuffle(boolean enableShuffle) {

		if (mediaPlaylist != null) {
			mediaPlaylist.setShuffle(enableShuffle);
		}
		// Observers are notified even when there is no playlist, so a shuffle toggle is broadcast
		// either way.
		notifyObservers();
	}

	@Override
	public boolean isRepeat() {

		return mediaPlaylist != null && mediaPlaylist.isRepeat();
	}

	@Override
	public void setRepeat(boolean repeat) {

		if (mediaPlaylist != null) {
			mediaPlaylist.setRepeat(repeat);
		}
	}

	@Override
	public int getPlaylistLength() {
		return (mediaPlaylist == null) ? 0 : mediaPlaylist.size();
	}

	protected void setState(MediaPlayerState state) {

		super.setState(state);
		// Every state change is broadcast, including those made in the base player, such as
		// PLAYING from play.
		notifyObservers();
	}
	
	public void setNotificationShown(boolean shown) {
		// Only stored and broadcast here; within this class it is read only by
		// isNotificationShown.
		this.notificationShown = shown;
		notifyObservers();
	}

	@Override
	public void addObserver(Observer<? super ServicePlayerCommands> observer) {
		observableSupport.addObserver(observer);
	}
	
	public boolean isNotificationShown() {
		return this.notificationShown;
	}

	@Override
	public void notifyObservers() {
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super ServicePlayerCommands> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}



	////////////////////////////////////////////////////////////////////////////
	// Nested (inner and another) classes
	////////////////////////////////////////////////////////////////////////////
	private class TrackObserver extends OperationListener<MediaItem> {

		public TrackObserver() {
			super(WiperApplication.getInstance().getBackgroundTaskExecutor());
		}

		@Override
		protected void operationFinished(Try<MediaItem> result) {

			if (result.isSuccess()) {
				MediaItem resultTrack = result.get();

				// The current track may have changed while this fetch ran; a result for any other
				// track is only logged, so only the latest request plays.
				if (getCurrentTrack().equals(resultTrack)) {
					//right track,

					playNewSource(resultTrack.getUri());
				} else {
					log.warn("wrong track arrived! expected: {}, got {}", getCurrentTrack().getId(), resultTrack.getId());
				}
			} else {
				log.warn("Failed to get track");
				// Cancelled fetches are ignored quietly; other failures schedule stop and the
				// toast on the GUI executor one second later.
				if (!(result.getError() instanceof CancellationException)) {
					WiperApplication.getInstance().getGuiTaskExecutor().executeLaterOneSecond(new Runnable() {
						@Override
						public void run() {
							PlaylistMediaPlayerImpl.this.stop();
							Wiper.showConnectionLostToast();
						}
					});
				}
			}
		}
	}
}
