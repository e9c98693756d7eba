package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

import java.util.List;

/**
 * The shared music player as track lists see it: what plays now, in which state, and a way to
 * play a list from one of its tracks.
 */
public interface PlayerState {
    Optional<MediaItem> getCurrentItem();

    MediaPlayerState getPlayerState();

    boolean isPlaying();

    void loadPlaylist(List<? extends MediaItem> items, MediaItem.Source source, Optional<Integer> start, boolean shuffle, IOMode mode);

    boolean addObserver(Observer<? super PlayerState> observer);

    boolean removeObserver(Observer<? super PlayerState> observer);
}
