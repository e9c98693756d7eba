package com.ralvera;

import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's one music player: binds the media player service, hands it playlists and relays its
 * state changes to the screens. Calls made before the service is bound act once it is.
 */
public final class PlayerTrackingController implements PlayerState {
    private static PlayerTrackingController instance;

    private final CopyOnWriteArraySet<Observer<? super PlayerState>> observers = new CopyOnWriteArraySet<>();
    private final MediaItemResolver resolver;
    private final StateRelay relay = new StateRelay();
    private Optional<PlaylistCursor> pending = Optional.absent();
    private boolean repeat;
    public Optional<MediaPlayerService> service = Optional.absent();

    private PlayerTrackingController(Context context) {
        resolver = new YoutubeStreamResolver(WiperApplication.getInstance().executor);
        MediaPlayerService.connect(context).addListener(new ServiceHolder.ServiceListener<MediaPlayerService>() {
            @Override
            public void onConnected(MediaPlayerService connected) {
                service = Optional.of(connected);
                connected.playerController.addObserver(relay);
                for (PlaylistCursor cursor : pending.asSet()) {
                    play(cursor);
                }
                pending = Optional.absent();
                notifyObservers();
            }

            @Override
            public void onDisconnected(MediaPlayerService disconnected) {
                disconnected.playerController.removeObserver(relay);
                service = Optional.absent();
                notifyObservers();
            }
        });
    }

    public static synchronized PlayerTrackingController getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerTrackingController(context.getApplicationContext());
        }
        return instance;
    }

    private Optional<PlaylistCursor> cursor() {
        return service.isPresent() ? service.get().playerController.currentTrack : pending;
    }

    private void play(PlaylistCursor cursor) {
        final TrackingVideoPlayer player = service.get().playerController;
        player.stop();
        player.currentTrack = Optional.of(cursor);
        player.prepareForPlaying(cursor);
    }

    @Override
    public void loadPlaylist(List<? extends MediaItem> items, MediaItem.Source source, Optional<Integer> start, boolean shuffle, IOMode mode) {
        if (items.isEmpty()) {
            return;
        }
        final PlaylistCursor cursor = new PlaylistCursor(items, start.or(0), shuffle, repeat, resolver);
        if (service.isPresent()) {
            play(cursor);
        } else {
            pending = Optional.of(cursor);
        }
        notifyObservers();
    }

    public void playItems(List<? extends MediaItem> items, MediaItem.Source source, Optional<Integer> start, boolean shuffle, IOMode mode) {
        loadPlaylist(items, source, start, shuffle, mode);
    }

    @Override
    public Optional<MediaItem> getCurrentItem() {
        return cursor().isPresent() ? cursor().get().getCurrent() : Optional.<MediaItem>absent();
    }

    @Override
    public MediaPlayerState getPlayerState() {
        return service.isPresent() ? service.get().getState() : MediaPlayerState.IDLE;
    }

    public MediaPlayerState getState() {
        return getPlayerState();
    }

    @Override
    public boolean isPlaying() {
        return MediaPlayerState.PLAYING.equals(getPlayerState());
    }

    public boolean canSkip() {
        return cursor().isPresent() && cursor().get().size() > 1;
    }

    public void pause() {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.pause();
        }
    }

    public void resume() {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.start();
        }
    }

    public void stop() {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.stop();
        }
    }

    public void next() {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.next();
        }
    }

    public void prev() {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.previous();
        }
    }

    public void seekTo(int position) {
        for (MediaPlayerService connected : service.asSet()) {
            connected.playerController.seekTo(position);
        }
    }

    public int getDuration() {
        return service.isPresent() ? service.get().getDuration() : 0;
    }

    public int getCurrentPosition() {
        return service.isPresent() ? service.get().getCurrentPosition() : 0;
    }

    public int getBufferPercent() {
        return service.isPresent() ? service.get().getBufferPercentage() : 0;
    }

    public boolean isShuffle() {
        return cursor().isPresent() && cursor().get().shuffle;
    }

    /**
     * Plays the same tracks again in the other order, from the track playing now.
     */
    public void setShuffle(boolean shuffle) {
        for (PlaylistCursor current : cursor().asSet()) {
            if (current.shuffle != shuffle) {
                final int at = current.getCurrent().isPresent() ? current.items.indexOf(current.getCurrent().get()) : 0;
                loadPlaylist(current.items, MediaItem.Source.YOUTUBE, Optional.of(at), shuffle, IOMode.PLAYLIST);
            }
        }
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isRepeating() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
        for (PlaylistCursor current : cursor().asSet()) {
            current.repeat = repeat;
        }
        notifyObservers();
    }

    public void enableRepeat() {
        setRepeat(true);
    }

    public void disableRepeat() {
        setRepeat(false);
    }

    @Override
    public boolean addObserver(Observer<? super PlayerState> observer) {
        return observers.add(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super PlayerState> observer) {
        return observers.remove(observer);
    }

    void notifyObservers() {
        for (Observer<? super PlayerState> observer : observers) {
            observer.handleUpdate(this);
        }
    }

    final class StateRelay implements Observer<PlayerStatus> {
        @Override
        public void handleUpdate(PlayerStatus status) {
            notifyObservers();
        }
    }
}
