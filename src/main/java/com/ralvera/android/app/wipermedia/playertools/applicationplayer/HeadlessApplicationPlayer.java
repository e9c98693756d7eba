package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.view.TextureView;

import com.google.common.base.Optional;
import com.ralvera.PlayerState;
import com.ralvera.PlayerTrackingController;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ControllableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player facade over the app's music player (PlayerTrackingController, which binds
 * MediaPlayerService); calls that need the service are a no-op or return a default (IDLE, null,
 * 0, false) until the asynchronous bind has delivered it.
 */
public class HeadlessApplicationPlayer implements ControllableMediaPlayer, Observer<PlayerState> {

	private static final Logger log = LoggerFactory.getLogger(HeadlessApplicationPlayer.class);
	/**
	 * Holds the single shared instance; compareAndSet in getInstance lets concurrent first callers
	 * agree on one object.
	 */
	private static final AtomicReference<HeadlessApplicationPlayer> instance = new AtomicReference<>();
	private final ObservableSupport<ObservableMediaPlayer> observableSupport = new ObservableSupport<>(this);

	private PlayerTrackingController player;

	protected HeadlessApplicationPlayer(Context context) {
		connectToService(context);
	}

	/**
	 * Two threads may both build an instance; only the one that wins compareAndSet is kept and
	 * returned, the loser's object is dropped, yet it stays an observer of the app's player.
	 */
	public static HeadlessApplicationPlayer getInstance(Context context) {
		HeadlessApplicationPlayer mediaPlayer = instance.get();
		if (mediaPlayer == null) {
			// The application context is used so the singleton does not hold on to an activity
			// that created it.
			mediaPlayer = new HeadlessApplicationPlayer(context.getApplicationContext());
			if (!instance.compareAndSet(null, mediaPlayer)) {
				mediaPlayer = instance.get();
			}
		}

		return mediaPlayer;
	}

	/**
	 * The app's player binds the service once for all its users; this facade observes it.
	 */
	private void connectToService(Context context) {
		player = PlayerTrackingController.getInstance(context);
		player.addObserver(this);
	}

	@Override
	public MediaPlayerState getState() {
		return player.getState();
	}

	@Override
	public MediaItem getCurrentTrack(){
		// Returns null while the player is IDLE, even if it still holds a track.
		return !MediaPlayerState.IDLE.equals(player.getState())
				? player.getCurrentItem().orNull()
				: null;		
	}

	@Override
	public void stop() {
		player.stop();
	}

	/**
	 * The list keeps the shuffle mode in force; a list given before the service is bound plays
	 * once it is.
	 */
	@Override
	public void loadPlaylist(List<? extends MediaItem> playList, int startPosition, IOMode ioMode) {
		player.loadPlaylist(playList, MediaItem.Source.YOUTUBE, Optional.of(startPosition), player.isShuffle(),
				com.ralvera.android.ui.music.view.IOMode.valueOf(ioMode.name()));
	}

	@Override
	public TextureView getVideoView() {
		return player.service.isPresent()? player.service.get().getVideoView() : null;
	}

	public int getPlaylistLength() {
		return player.service.isPresent() && player.service.get().playerController.currentTrack.isPresent()
				? player.service.get().playerController.currentTrack.get().size() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getBufferPercentage() {
		return player.getBufferPercent();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	/**
	 * The service shows its notification while background playback is on.
	 */
    @Override
    public void hideNotification() {
        for (MediaPlayerService service : player.service.asSet()) {
            service.setBackgroundPlayback(false);
        }
    }

	@Override
	public void showNotification() {
        for (MediaPlayerService service : player.service.asSet()) {
            service.setBackgroundPlayback(true);
        }
    }

	public void start() {
		player.resume();
	}

	@Override
	public void pause() {
		player.pause();
    }

    @Override
    public void setRepeat(boolean repeat) {
        player.setRepeat(repeat);
    }

    @Override
	public void setShuffle(boolean shuffle) {
		player.setShuffle(shuffle);
	}

	@Override
	public boolean isRepeat() {
		return player.isRepeat();
	}

	@Override
	public boolean isShuffle() {
		return player.isShuffle();
	}

    @Override
	public boolean canNavigate() {
		// Needs at least two playlist entries; a single track cannot navigate.
		return player.canSkip();
	}

    @Override
	public void next() {
		player.next();
	}

    @Override
	public void prev() {
		player.prev();
	}

	@Override
	public void resume(){
		player.resume();
	}

	// observing the player
	@Override
	public void handleUpdate(PlayerState updatedObject) {
		log.debug("serviced updated status");
		notifyObservers();		
	}

	// Observable implementation
	@Override
	public void addObserver(Observer<? super ObservableMediaPlayer> observer) {
		observableSupport.addObserver(observer);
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
	public void removeObserver(Observer<? super ObservableMediaPlayer> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}
}
