package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.view.TextureView;

import com.google.common.base.Optional;
import com.ralvera.android.app.wipermedia.playertools.PlayerCommand;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ControllableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.android.app.wipermedia.playertools.service.interfaces.ServicePlayerCommands;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.utils.ServiceBinding;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player facade over MediaPlayerService; every call is a no-op or returns a default (IDLE, null,
 * 0, false) until the asynchronous bind has delivered the service.
 */
public class HeadlessApplicationPlayer implements ControllableMediaPlayer, Observer<ServicePlayerCommands> {

	private static final Logger log = LoggerFactory.getLogger(HeadlessApplicationPlayer.class);
	/**
	 * Holds the single shared instance; compareAndSet in getInstance lets concurrent first callers
	 * agree on one object.
	 */
	private static final AtomicReference<HeadlessApplicationPlayer> instance = new AtomicReference<>();
	private final ObservableSupport<ObservableMediaPlayer> observableSupport = new ObservableSupport<>(this);

	/**
	 * Absent until onServiceConnected runs, so callers made right after construction see defaults
	 * rather than live state.
	 */
	private Optional<MediaPlayerService> mediaPlayerService = Optional.absent();

	protected HeadlessApplicationPlayer(Context context) {
		connectToService(context);
	}

	/**
	 * Two threads may both build an instance; only the one that wins compareAndSet is kept and
	 * returned, the loser's object is dropped, yet its constructor has already started a service
	 * bind.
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

	private void connectToService(Context context) {

        // Guards against binding twice; on a fresh instance the service is always absent here.
        if (!mediaPlayerService.isPresent()) {
            final MediaPlayerService.Connection wiperPlayerConnection = MediaPlayerService.bind(context);
            final HeadlessApplicationPlayer player = this;
            wiperPlayerConnection.addListener(new ServiceBinding.Listener<MediaPlayerService>() {
                @Override
                public void onServiceConnected(MediaPlayerService binding) {
                    // The listener removes itself after the first connection, so a later reconnect
                    // does not replace this reference or add this player as an observer a second
                    // time.
                    mediaPlayerService = Optional.of(binding);
                    mediaPlayerService.get().addObserver(player);
                    wiperPlayerConnection.removeListener(this);
                }

                @Override
                public void onServiceDisconnected(MediaPlayerService binding) {
                    // Disconnection leaves the last service reference in place, so calls keep
                    // going to it.
                    CodeStyle.noop(binding);
                }
            });
        }
    }

	@Override
	public MediaPlayerState getState() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getState() : MediaPlayerState.IDLE;
	}

	@Override
	public MediaItem getCurrentTrack(){
		// Returns null while the service is absent or IDLE, even if the service still holds a
		// track.
		return mediaPlayerService.isPresent()
			   && !MediaPlayerState.IDLE.equals(mediaPlayerService.get().getState())
				? mediaPlayerService.get().getCurrentTrack()
				: null;		
	}

	@Override
	public void stop() {
		if (mediaPlayerService.isPresent()){
			mediaPlayerService.get().executeCommand(PlayerCommand.STOP);
		}
	}

	@Override
	public void loadPlaylist(List<? extends MediaItem> playList, int startPosition, IOMode ioMode) {
		if (mediaPlayerService.isPresent()){
			mediaPlayerService.get().loadPlaylist(playList, startPosition);
		}
	}

	@Override
	public TextureView getVideoView() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getVideoView() : null;
	}

	public int getPlaylistLength() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getPlaylistLength() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getDuration() : 0;
	}

	@Override
	public int getBufferPercentage() {
		return mediaPlayerService.isPresent()? mediaPlayerService.get().getBufferPercentage() : 0;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayerService.isPresent() && MediaPlayerState.PLAYING.equals(mediaPlayerService.get().getState());
	}

	@Override
	public void seekTo(int pos) {
		if (mediaPlayerService.isPresent()){
			mediaPlayerService.get().seekTo(pos);
		}
	}

    @Override
    public void hideNotification() {
        if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().setNotificationShown(false);
        }
    }

	@Override
	public void showNotification() {
		 if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().setNotificationShown(true);
		 }
    }

	public void start() {
		 if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().executeCommand(PlayerCommand.PLAY);
		 }
	}

	@Override
	public void pause() {
		 if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().executeCommand(PlayerCommand.PAUSE);
		 }
    }

    @Override
    public void setRepeat(boolean repeat) {
        if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().setRepeat(repeat);
        }
    }

    @Override
	public void setShuffle(boolean shuffle) {
 		if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().setShuffle(shuffle);
        }
	}

	@Override
	public boolean isRepeat() {
		return mediaPlayerService.isPresent() && mediaPlayerService.get().isRepeat();
	}

	@Override
	public boolean isShuffle() {
		return mediaPlayerService.isPresent() && mediaPlayerService.get().isShuffle();
	}

    @Override
	public boolean canNavigate() {
		// Needs at least two playlist entries; a single track cannot navigate.
		return mediaPlayerService.isPresent() && mediaPlayerService.get().getPlaylistLength() > 1;
	}

    @Override
	public void next() {
		if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().executeCommand(PlayerCommand.NEXT);
		}
	}

    @Override
	public void prev() {
		if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().executeCommand(PlayerCommand.PREV);
		}
	}

	@Override
	public void resume(){
		if (mediaPlayerService.isPresent()){
            mediaPlayerService.get().executeCommand(PlayerCommand.PLAY);
		}
	}

	// observing Service
	@Override
	public void handleUpdate(ServicePlayerCommands updatedObject) {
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
