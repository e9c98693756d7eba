/*
 * Wraps a VideoPlayerApi delegate, picked by API level, and forwards playback, state and surface
 * calls to it while loading playlist tracks asynchronously. prepareForPlaying, next and previous
 * hand a future to mediaItemLoader and set PREPARING. When the future succeeds and its item still
 * equals the current item of currentTrack, the item's uri is loaded on the application executor,
 * with cookie headers for movie items. A failure other than cancellation stops playback and shows
 * a connection-lost message. Delegate changes come back through handleUpdate and are re-broadcast
 * to this player's observers, and completion of a track advances to the next one.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.video.MovieMediaItem;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.Try;

import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaItemPlayer implements PlaybackListener, VideoViewProvider, TrackPlayer, Observer {
    public static final Logger logger = LoggerFactory.getLogger(MediaItemPlayer.class);

    /**
     * Chosen once in the constructor; every playback, state and surface call in this class is
     * forwarded to it.
     */
    private final VideoPlayerApi delegate;
    /**
     * Holds the observers registered on this player; they are notified again whenever the delegate
     * reports a change.
     */
    private final ObservableValue<PlayerStatus> observable = new ObservableValue<PlayerStatus>(this);
    /**
     * While absent, next and previous do nothing, getCurrentMediaItem is absent and both track
     * queries return false.
     */
    public Optional<PlaylistCursor> currentTrack = Optional.absent();
    public boolean ready;
    private final MediaItemLoader mediaItemLoader = new MediaItemLoader();
    
    
    private final BinaryFunction<ListenableFuture<? extends MediaItem>, MediaPlayerState, ListenableFuture<? extends MediaItem>> stateUpdater =
        new BinaryFunction<ListenableFuture<? extends MediaItem>, MediaPlayerState, ListenableFuture<? extends MediaItem>>() {
            @Override
            public ListenableFuture<? extends MediaItem> apply2(
                    ListenableFuture<? extends MediaItem> future, MediaPlayerState state) {
                setState(state);
                return future;
            }
        };
    
        
    /**
     * Handles the outcome of each future passed to setFuture, checking that the loaded item is
     * still the one wanted before loading it.
     */
    final class MediaItemLoader extends CancellableTask<MediaItem> {
        public MediaItemLoader() {
            super(WiperApplication.getInstance().executor);
        }
        
        @Override
        public final void onResult(Try<MediaItem> result) {
            if (result.isSuccess()) {
                final MediaItem mediaItem = result.get();
                  
                // A result for an item other than the current one is stale and is only logged:
                // with current item A and result B, filterOptional is absent and the warning below
                // is written.
                if (OptionalUtils.filterOptional(MediaItemPlayer.this.getCurrentMediaItem(), Predicates.equalTo(mediaItem)).isPresent()) {
                  
                    WiperApplication.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            MediaItem.Source source = mediaItem.getSource();
                            
                            // YOUTUBE loads the bare uri. MOVIE casts to MovieMediaItem and turns
                            // its video cookie, when present, into request headers, passing null
                            // otherwise. Any other source throws on the executor thread.
                            switch(source) {
                            case YOUTUBE: {
                                MediaItemPlayer.this.load(mediaItem.getUri());
                                break;}
                            case MOVIE: {
                                MovieMediaItem movieItem = (MovieMediaItem) mediaItem;
                                Optional<Map<String, String>> headers = movieItem.getVideoCookie().transform(VideoCookie.composeCookieHeader);
                                MediaItemPlayer.this.loadWithHeaders(movieItem.getUri(), headers.orNull());
                                break;}
                            default: throw Exceptions.unsupported("invalid media item source: " + source); 
                            }
                            
                        }
                    });
                    
                } else {
                    logger.warn("wrong track arrived! expected: {}, got {}", MediaItemPlayer.this.getCurrentMediaItem(), mediaItem);
                }
            } else {
                logger.warn("Failed to get track {}", GeneralUtils.describeThrowable(result.getFailure()));
                // A cancelled future ends with the warning only; any other failure stops playback
                // and shows the connection-lost message in a posted runnable.
                if (!(result.getFailure() instanceof CancellationException)) {
                    WiperApplication.getInstance().getExecutor().post(new Runnable() {
                        @Override
                        public void run() {
                            MediaItemPlayer.this.stop();
                            UiUtils.showConnectionLost();
                        }
                    });
                }    
            }     
        };
    }
    
    
    public MediaItemPlayer() {   
        // The player registers as both observer and playback listener of the delegate, so its
        // state updates and completions come back to handleUpdate and onCompletion.
        delegate = VersionUtils.hasModernApi() ? new VideoPlayer2() : new TextureViewPlayer();
        delegate.addObserver(MediaItemPlayer.this);
        delegate.setListener(MediaItemPlayer.this);
    }


    /**
     * Ignores the argument and re-notifies this player's own observers, so they see each delegate
     * change as a change of this player.
     */
    @Override
    public final void handleUpdate(Object observable) {
        notifyObservers();
    }
    
    
    /**
     * Returns false for every error, so no error is reported as handled at this level.
     */
    @Override
    public final boolean onError(int what, int extra) {
        return false;
    }
    

    /**
     * Maps the cursor's track for play through its trackLoader, falling back to an already
     * completed future of null when there is no track. The future replaces the loader's previous
     * one before the state becomes PREPARING, and the caller gets back the same future the loader
     * waits on.
     */
    public final ListenableFuture<? extends MediaItem> prepareForPlaying(final PlaylistCursor track) {
        final ListenableFuture<? extends MediaItem> trackForPlay = (ListenableFuture<? extends MediaItem>) track.getTrackForPlay().transform(track.trackLoader).or(Futures.<MediaItem>immediateFuture(null));
        logger.debug("prepareForPlaying trackForPlay {}", track.getTrackForPlay());
        mediaItemLoader.setFuture(trackForPlay);
        setState(MediaPlayerState.PREPARING);
        return trackForPlay;
    }
    
      
    @Override
    public void next() {
        // asSet holds zero or one element, so the loop runs at most once: only when currentTrack
        // is present and can move forward; otherwise nothing changes.
        for (PlaylistCursor cursor : OptionalUtils.filterOptional(currentTrack, PlaylistCursors.CAN_MOVE_FORWARD).asSet()) {
            mediaItemLoader.setFuture(PlaylistCursor.MOVE_FORWARD.apply(cursor));
            setState(MediaPlayerState.PREPARING);
        }
    } 

        
    @Override
    public void stop() {
        delegate.stop();
    }

        
    @Override
    public void previous() {
        // Mirrors next with CAN_MOVE_BACK and MOVE_BACK; with no track, or none to move back to,
        // nothing changes.
        for (PlaylistCursor cursor : OptionalUtils.filterOptional(currentTrack, PlaylistCursors.CAN_MOVE_BACK).asSet()) {
            mediaItemLoader.setFuture(PlaylistCursor.MOVE_BACK.apply(cursor));
            setState(MediaPlayerState.PREPARING);
        }
    }

    
    @Override
    public final boolean isReady() {
        return delegate.isReady();
    } 

    
    /**
     * The end of one track starts loading the next, so a playlist keeps playing until the cursor
     * cannot move forward.
     */
    @Override
    public void onCompletion() {
        next(); 
    }
    

    @Override
    public void pause() {
        delegate.pause();
    }


    @Override
    public void start() {
        delegate.start();
    }


    @Override
    public final void seekTo(int pos) {
        delegate.seekTo(pos);
    }


    @Override
    public final int getDuration() {
        return delegate.getDuration();
    }


    @Override
    public final int getCurrentPosition() {
        return delegate.getCurrentPosition();
    }


    @Override
    public final MediaPlayerState getState() {
        return delegate.getState();
    }


    @Override
    public final int getBufferPercentage() {
        return delegate.getBufferPercentage();
    }

    
    @Override
    public boolean load(String uri) {
        return delegate.load(uri);
    }


    @Override
    public boolean loadWithHeaders(String uri, Map<String, String> headers) {
        return delegate.loadWithHeaders(uri, headers);
    }
    
    
    @Override
    public final void detachSurface(ViewGroup container) {
        delegate.detachSurface(container);
    }
    
    
    @Override
    public final void attachSurface(ViewGroup container) {
        delegate.attachSurface(container);
    }
    
    
    /**
     * The state is kept only in the delegate; this class holds no copy, and getState reads it back
     * from the delegate.
     */
    @Override
    public final void setState(MediaPlayerState state) {
        delegate.setState(state);
    }
    
    
    @Override
    public final void release() {
        delegate.release();
    }
    
    /**
     * Absent when currentTrack is absent or its cursor has no media item; flatten merges the
     * nested Optional into one.
     */
    public final Optional<MediaItem> getCurrentMediaItem() {
        return OptionalUtils.flatten(currentTrack.transform(PlaylistCursors.MEDIA_ITEM));
    }

    
    @Override
    public boolean addObserver(Observer<? super PlayerStatus> observer) {
        return observable.addObserver(observer);
    }


    @Override
    public boolean removeObserver(Observer<? super PlayerStatus> observer) {
        return observable.removeObserver(observer);
    }


    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
    
    
    /**
     * False when no track is current.
     */
    public final boolean isCurrentTrackSelected() {        
        return currentTrack.transform(TrackSelection.IS_SELECTED).or(false);
    }
    
    
    /**
     * False when no track is current.
     */
    public final boolean isCurrentTrackPlayable() {        
        return currentTrack.transform(TrackPlayability.IS_PLAYABLE).or(false);
    }


    @Override
    public final TextureView getVideoView() {
        return delegate.getVideoView();
    }
    
    
    /**
     * Adapts prepareForPlaying to a Guava Function over cursors.
     */
    final class TrackPreparer implements Function<PlaylistCursor, ListenableFuture<? extends MediaItem>> {
        @Override
        public final ListenableFuture<? extends MediaItem> apply(@Nullable PlaylistCursor input) {
            return MediaItemPlayer.this.prepareForPlaying(input);
        }
    }


    @SuppressWarnings("unused")
    private final Function<PlaylistCursor, ListenableFuture<? extends MediaItem>> trackPreparer =
        new TrackPreparer();


}
