/*
 * Tracks one playlist load and starts playback from a chosen track. Setting a future calls
 * onLoading on the single listener, and onResult stores the loaded ChannelInfo, or absent on
 * failure, and passes it to the listener. playTrack looks up the track in the loaded videos and
 * queues a PlayTask on the application executor. PlayTask hands the full list and the start index
 * to PlayerState.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.Try;
import com.ralvera.youtube.YoutubeVideo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistController extends CancellableTask<ChannelInfo> {

    private static final Logger logger = LoggerFactory.getLogger(PlaylistController.class);

    private final PlayerState playerState;

    protected Optional<ChannelInfo> playlist = Optional.absent();

    /**
     * Holds at most one listener. addListener replaces any earlier one.
     */
    private Optional<Listener> listeners = Optional.absent();

    public PlaylistController(Context context) {
        this.playerState = PlayerTrackingController.getInstance(context);
    }

    @Override
    public final void onFutureSet(ListenableFuture<? extends ChannelInfo> future) {
        // Runs once for each future set, and does nothing when no listener was added.
        for (Listener listener : listeners.asSet()) {
            listener.onLoading();
        }
    }

    public final void addListener(Listener listener) {
        listeners = Optional.of(listener);
    }

    public final void playTrack(MediaItem track) {
        // Before a playlist has loaded, or after a failed load, the call is ignored.
        if (!playlist.isPresent()) {
            return;
        }

        List<YoutubeVideo> tracks = playlist.get().getVideos();
        // indexOf matches by equals. With duplicate tracks, the first occurrence is chosen.
        int index = tracks.indexOf(track);

        if (index < 0) {
            // A track outside the loaded playlist is a caller error, not a silent no-op.
            throw Exceptions.unsupported("track doesn't belong to this playlist");
        }

        // Playback is started on the application executor rather than on the calling thread.
        WiperApplication.getInstance().executor.execute(new PlayTask(tracks, index));
    }

    @Override
    public final void onResult(Try<ChannelInfo> result) {
        // A failed load yields absent, and the listener is still notified so it can leave the
        // loading state.
        playlist = Optional.fromNullable(result.getOrNull());
        for (Listener listener : listeners.asSet()) {
            listener.onPlaylistLoaded(playlist);
        }
    }

    public interface Listener {
        void onLoading();
        void onPlaylistLoaded(Optional<ChannelInfo> result);
    }

    final class PlayTask implements Runnable {
        private final List<YoutubeVideo> tracks;
        private final int index;

        public PlayTask(List<YoutubeVideo> tracks, int index) {
            this.tracks = tracks;
            this.index = index;
        }

        public final void run() {
            logger.info("send to player list of {} tracks start on {}", tracks.size(), index);
            // Sends the whole list, for example 20 tracks with index 3, so playback starts at the
            // fourth track.
            playerState.loadPlaylist(tracks, MediaItem.Source.YOUTUBE, Optional.of(index), false, IOMode.PLAYLIST);
        }
    }
}
