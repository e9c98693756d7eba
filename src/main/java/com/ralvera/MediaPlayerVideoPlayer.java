/*
 * Drives an Android MediaPlayer and mirrors its lifecycle in a state field that observers watch.
 * load and loadWithHeaders both go through startPlayback, which either restarts the uri already
 * set or resets the player, sets the new source and prepares asynchronously. The
 * MediaPlayerCallbacks then move the state to PREPARED and start playback, or to ERROR and clear
 * the source. Every state change goes through setState, which notifies observers, and isReady
 * gates stop, seek and duration on every state except ERROR, IDLE and PREPARING. prepare, close
 * and the surface attach and detach methods throw unsupported.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerVideoPlayer implements MediaControls, PlayerStatus, StateSetter, Observable<PlayerStatus> {
    private static final Logger logger = LoggerFactory.getLogger(MediaPlayerVideoPlayer.class);

    /**
     * Receives the MediaPlayer callbacks through MediaPlayerListenerAdapter.
     */
    final class MediaPlayerCallbacks implements PlayerControls2 { 
        @Override
        public final void onCompletion() {
            // ERROR is kept rather than overwritten by completion; the listener is called either
            // way.
            if (!MediaPlayerState.ERROR.equals(state)) {
                setState(MediaPlayerState.PLAYBACK_COMPLETED);
            }
            
            if (listener.isPresent()) {
                listener.get().onCompletion();
            }
        }
        
        
        @Override
        public final void onPrepared() {
            setState(MediaPlayerState.PREPARED);
            // Starts playback at once when a load has asked for it.
            if (startOnPrepared) {
                start();    
            }
        }


        @Override
        public final void onBufferingUpdate(int percent) {
            bufferPercentage = percent;
        }


        @Override
        public final void setSize(int width, int height) {
            // A size change notifies observers directly, without changing the state.
            videoSize = VideoSize.of(width, height);
            notifyObservers();
        } 
        
        
        @Override
        public final boolean onError(int what, int extra) {
            // Logs and sets ERROR only for the first error. Every error still clears the source,
            // so the next load of the same uri takes the full reload path.
            if (!MediaPlayerState.ERROR.equals(state)) {
                logger.warn("Player error: what: {}, extra: {}", what, extra);
                setState(MediaPlayerState.ERROR);
            }
            dataSource = "";
            headers = Optional.absent();
            // The error counts as handled only if the listener says so. Returning false, as
            // happens with no listener, makes MediaPlayer call onCompletion afterwards.
            return listener.isPresent() ? listener.get().onError(what, extra) : false;
        }
    }
    
    private final ObservableValue<PlayerStatus> observable = new ObservableValue<PlayerStatus>(this);
    
    final MediaPlayer mediaPlayer;
    /**
     * Starts IDLE; this class writes it only through setState, so observers see each change.
     */
    MediaPlayerState state = MediaPlayerState.IDLE;
    VideoSize videoSize = VideoSize.ZERO;
    /**
     * Last percentage reported by the buffering callback; reset to 0 for each new source.
     */
    int bufferPercentage; 
    private boolean startOnPrepared;
    /**
     * An empty string means no source. It is cleared on stop and on each failure, so the same-uri
     * shortcut in startPlayback never reuses a stopped or failed source.
     */
    String dataSource = "";

    Optional<PlaybackListener> listener = Optional.absent();
    Optional<Map<String, String>> headers = Optional.absent();
    
    
    private boolean startPlayback(String uri, Optional<Map<String, String>> headers) { 
        // The same uri outside ERROR restarts from 0 without reloading, or lets a running
        // preparation finish; a different or first uri takes the full path below.
        if (StringUtils2.equalsText(dataSource, uri) && !MediaPlayerState.ERROR.equals(state)) {
            // A preparation already running is not restarted; playback starts when onPrepared
            // arrives.
            if (MediaPlayerState.PREPARING.equals(state)) {
                startOnPrepared = true;
                return true;
            }
            // For example, loading the same uri while PAUSED at 30 s seeks to 0 and plays again
            // from the start, without a reload.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            setState(MediaPlayerState.PLAYING);
            return true;
        } else if (StringUtils2.hasText(uri)) {
            Checks.verify(uri);
            dataSource = uri;
            this.headers = headers;
            // reset returns the MediaPlayer to the idle state that setDataSource requires, and the
            // stream type is set before the source.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            
            if (setDataSourceSafely(uri, headers)) {
                try {
                    // Buffer and size values of the previous source are cleared before preparing.
                    bufferPercentage = 0;
                    videoSize = VideoSize.ZERO;
                    startOnPrepared = true;
                    mediaPlayer.prepareAsync();
                    setState(MediaPlayerState.PREPARING);
                } catch (IllegalStateException e) {
                    dataSource = "";
                    this.headers = Optional.absent();
                    setState(MediaPlayerState.ERROR);
                    mediaPlayer.reset();
                }
            } else {
                dataSource = "";
                this.headers = Optional.absent();
                setState(MediaPlayerState.ERROR);
            }
            // True only when the new source reached PREPARING.
            return !MediaPlayerState.ERROR.equals(state);
        } 
        return false;
    }
    
    
    /**
     * With headers, parses the uri and sets it with the application context; without headers, uses
     * the plain string overload. IO and illegal-state failures are logged and reported as false,
     * while other exceptions propagate.
     */
    private boolean setDataSourceSafely(String uri, Optional<Map<String, String>> headers) {
        try {
            if (headers.isPresent()) {
                Context context = WiperApplication.getInstance().getApplicationContext();
                mediaPlayer.setDataSource(context, Uri.parse(uri), headers.get());
            } else {
                mediaPlayer.setDataSource(uri);
            }
            return true;
        } catch (IOException e) {
            logger.error("Failed to setDataSource url: {}, e: ", uri, e);
            return false;
        } catch (IllegalStateException e) {
            logger.error("Failed to setDataSource url: {}, e: ", uri, e);
            return false;
        }
    }
    
    
    public MediaPlayerVideoPlayer() {
        mediaPlayer = new MediaPlayer();
        // One adapter receives all five MediaPlayer callbacks and passes them to a single
        // MediaPlayerCallbacks instance.
        MediaPlayerListenerAdapter listener = new MediaPlayerListenerAdapter(new MediaPlayerCallbacks());
        
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
    }
    
    
    @Override
    public final void prepare() {
        throw Exceptions.unsupported("STUB!");
    }    
    

    @Override
    public final void stop() {
        logger.debug("try to stop play in {} state, state is {}", this.state, this.isReady() ? "active" : "not active");
        // MediaPlayer.stop is called only in a ready state. In every case the state becomes IDLE,
        // the source is cleared and the player is reset, so the next load takes the full path.
        if (isReady()) {
            mediaPlayer.stop();    
        }
        setState(MediaPlayerState.IDLE);
        dataSource = "";
        headers = Optional.absent();
        mediaPlayer.reset();
    }

    
    @Override
    public final void close() {
        throw Exceptions.unsupported("STUB!");
    }


    @Override
    public final void release() {
        // Leaves the state field unchanged; the MediaPlayer cannot be used after release.
        mediaPlayer.release();
    }

    
    @Override
    public final void pause() {
        // Pausing while not playing does nothing and keeps the current state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setState(MediaPlayerState.PAUSED);
        } 
    }


    @Override
    public final void start() {
        logger.debug("try to start play in {} state", this.state);
        // Starts when not playing, and also when PLAYBACK_COMPLETED even if isPlaying reports
        // true.
        if (!mediaPlayer.isPlaying() || (state == MediaPlayerState.PLAYBACK_COMPLETED)) {
            mediaPlayer.start();
            setState(MediaPlayerState.PLAYING);
        }
    }


    @Override
    public final void seekTo(int pos) {    
        // A seek requested while not ready is dropped, not queued.
        if (isReady()) {
            logger.debug("seek to {} in state: {}", pos, state);
            mediaPlayer.seekTo(pos);
        }
    }


    @Override
    public final int getDuration() {
        // Returns 0 while not ready.
        return isReady() ? mediaPlayer.getDuration() : 0;
    }


    @Override
    public final int getCurrentPosition() {
        // Returns 0 in ERROR without asking the player.
        return MediaPlayerState.ERROR == state ? 0 : mediaPlayer.getCurrentPosition();
    }


    @Override
    public final boolean isReady() {
        return !MediaPlayerState.ERROR.equals(state) && !MediaPlayerState.IDLE.equals(state) && !MediaPlayerState.PREPARING.equals(state); 
    }


    @Override
    public final MediaPlayerState getState() {
        return state;
    }


    @Override
    public final int getBufferPercentage() {
        return bufferPercentage;
    }
    
    
    @Override
    public final boolean load(String uri) {
        return startPlayback(uri, Optional.<Map<String, String>>absent());
    }


    @Override
    public final boolean loadWithHeaders(String uri, Map<String, String> headers) {
        // Guava's Optional.of rejects null, so headers must be non-null here; load passes absent
        // instead.
        return startPlayback(uri, Optional.of(headers));
    }
    
    
    @Override
    public final void detachSurface(ViewGroup container) {
        throw Exceptions.unsupported("STUB!");
    }
    
    
    @Override
    public final void attachSurface(ViewGroup container) {
        throw Exceptions.unsupported("STUB!");
    }   
    
    
    public final void setSurface(Surface holder) {
        mediaPlayer.setSurface(holder);
    }
    
    
    @Override
    public final void setState(MediaPlayerState state) {
        // Every call notifies observers, even one that sets the same state again.
        this.state = state;
        notifyObservers();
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

}
