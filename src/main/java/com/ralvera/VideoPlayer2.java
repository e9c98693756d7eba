/*
 * Implements VideoPlayerApi over an ExoPlayerTextureVideoView that it creates on the application
 * context and keeps for its whole life. Control calls go to the view. The view's updates arrive in
 * handleUpdate and are sent on to this object's observers, and its completion and error callbacks
 * reach the one optional PlaybackListener. Moving the view into or out of a container follows one
 * sequence: save the position, suspend, rebuild the renderer with a video or audio-only source
 * type, resume at the saved position, then reapply a pause. The state field only adds
 * PAUSED_BY_FOCUS on top of the numeric state the view reports.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import com.ralvera.utils.observers.Observer;
import android.net.Uri;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.ExoPlayerTextureVideoView;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPlayer2 implements PlayerListenerRegistry.CompletionListener, PlayerListenerRegistry.ErrorListener, VideoPlayerApi, Observer {

    private static final Logger logger = LoggerFactory.getLogger(VideoPlayer2.class);

    /**
     * Observers of this wrapper, notified on every update from the view.
     */
    private final ObservableValue<VideoPlayerApi> observers = new ObservableValue<>(this);

    /**
     * Headers from the last load call; equals and hashCode both use them.
     */
    private Optional<Map<String, String>> headers = Optional.absent();
    private Optional<PlaybackListener> listener = Optional.absent();

    private final ExoPlayerTextureVideoView videoView;

    /**
     * Changed only through setState. getState reads it only to tell PAUSED_BY_FOCUS apart from
     * PAUSED.
     */
    private MediaPlayerState state = MediaPlayerState.IDLE;
    /**
     * Written by savePositionAndStop and read back by resumePlayback during a surface switch.
     */
    private int savedPosition;

    public VideoPlayer2() {
        videoView = new ExoPlayerTextureVideoView(WiperApplication.getInstance().getApplicationContext());
        // The view is observed and given its completion and error callbacks here, so all three
        // reach this wrapper from construction on.
        videoView.addObserver(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
    }

    /**
     * Pauses the view after the resume when the first flag, taken before the switch, was true. It
     * also sets PAUSED_BY_FOCUS again if the state held that value before the switch.
     */
    private void pauseIfNeeded(boolean paused, boolean pausedByFocus) {
        if (paused) {
            videoView.pause();
            if (pausedByFocus) {
                state = MediaPlayerState.PAUSED_BY_FOCUS;
            }
        }
    }

    private String getUrl() {
        // equals, hashCode and toString all depend on this string, so getUri must return non-null
        // whenever they run.
        return videoView.getUri().toString();
    }

    // Rebuilds the renderer for the current uri and continues from the saved position
    private void resumePlayback(VideoSource.Type type) {
        long position = savedPosition;
        ExoPlayerTextureVideoView view = this.videoView;

        ExoPlayerTextureVideoView.log.debug("{}", view);

        // Without a uri, nothing is rebuilt or resumed; an error is logged instead.
        if (view.uri.isPresent()) {
            {
                // Reset before rebuilding, so the flag does not carry over from the previous
                // source.
                view.preparedNotified = false;
                VideoSource source = new VideoSource(view.uri.get(), type);
                VideoPlayer player = view.player;
                // A new source for the same uri, with the requested type, replaces the renderer
                // builder. The player's user agent, headers and maxPosition are reused. A null
                // from createRenderer leaves the builder absent rather than null.
                player.rendererBuilder = Optional.fromNullable(player.createRenderer(source, player.userAgent, player.headers, player.maxPosition));
            }

            // resume must come after the rebuild, so that playback restarts from savedPosition on
            // the new renderer. Observers are then told that the state changed.
            view.player.resume(position);
            view.notifyStateChanged();
        } else {
            ExoPlayerTextureVideoView.log.error("unable to resume playback, uri is not exist");
        }
    }

    private void savePositionAndStop() {
        savedPosition = this.videoView.getCurrentPosition();
        this.videoView.suspend();
    }

    @Override
    public final void stop() {
        this.videoView.stopPlayback();
    }

    @Override
    public final void seekTo(int position) {
        videoView.seekTo(position);
    }

    @Override
    public final void attachSurface(ViewGroup container) {
        // Both flags are taken before savePositionAndStop suspends the view, so they describe
        // playback as it was before the switch. The first flag comes from isInPlaybackState.
        boolean paused = videoView.isInPlaybackState();
        boolean pausedByFocus = (state == MediaPlayerState.PAUSED_BY_FOCUS);

        logger.debug("attach video surface. isPaused={}, isPausedByFocus={}", paused, pausedByFocus);

        // The order matters. The position is saved and playback suspended before the view moves,
        // and the renderer is rebuilt only once the view is in the container. Direct is the type
        // used on screen, the same one loadWithHeaders picks when full screen.
        savePositionAndStop();
        container.addView(videoView);

        // Asks the container to lay out and redraw with its new child.
        container.requestLayout();
        container.invalidate();

        resumePlayback(VideoSource.Type.Direct);
        pauseIfNeeded(paused, pausedByFocus);
    }

    @Override
    public final void setState(MediaPlayerState state) {
        logger.debug("set state: {}", state);
        this.state = state;
    }

    @Override
    public final void onCompletion(ExtendedVideoPlayer extendedVideoPlayer) {
        for (PlaybackListener playbackListener : listener.asSet()) {
            playbackListener.onCompletion();
        }
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = Optional.fromNullable(listener);
    }

    @Override
    public final void handleUpdate(Object input) {
        notifyObservers();
    }

    @Override
    public final boolean onError(int what, int extra) {
        return listener.isPresent() && listener.get().onError(what, extra);
    }

    @Override
    public final boolean load(String url) {
        return loadWithHeaders(url, null);
    }

    @Override
    public final boolean loadWithHeaders(String url, Map<String, String> headers) {
        this.headers = Optional.fromNullable(headers);
        // Loading the URL that is already loaded, when the view is not in its error state (-1),
        // restarts playback instead of building a new source. For example, loading the same link
        // twice seeks back to 0, starts, and returns true. In this branch the new headers are
        // stored but not passed to the view.
        if (StringUtils.equals((CharSequence) videoView.getUri().toString(), (CharSequence) url) && (videoView.getCurrentState() != -1)) {
            videoView.seekTo(0);
            videoView.start();
            return true;
        } else if (StringUtils2.hasText((CharSequence) url)) {
            this.headers = Optional.fromNullable(headers);

            // Full screen uses the Direct type and any other layout uses DirectAudio, the same
            // types that attachSurface and detachSurface rebuild with.
            VideoSource.Type videoSourceType = videoView.isFullScreen() ? VideoSource.Type.Direct : VideoSource.Type.DirectAudio;
            if (this.headers.isPresent()) {
                // ImmutableMap.copyOf copies the caller's map, so later changes to that map do not
                // reach the view. It throws on null keys or values.
                videoView.setVideoURI(Uri.parse(url), videoSourceType, ImmutableMap.copyOf(this.headers.get()));
            } else {
                videoView.setVideoURI(Uri.parse(url), videoSourceType, null);
            }
            videoView.start();
            // Success means the view is not in its error state (-1) right after start.
            return videoView.getCurrentState() != -1;
        } else {
            // Reached when StringUtils2.hasText rejects the URL; the view is left untouched.
            return false;
        }
    }

    @Override
    public boolean addObserver(Observer<? super VideoPlayerApi> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void pause() {
        videoView.pause();
    }

    @Override
    public final void detachSurface(ViewGroup container) {
        boolean paused = videoView.isInPlaybackState();
        boolean pausedByFocus = (state == MediaPlayerState.PAUSED_BY_FOCUS);

        logger.debug("detach video surface. isPaused={}, isPausedByFocus={}", paused, pausedByFocus);

        savePositionAndStop();
        container.removeView(videoView);
        // With no container, the source is rebuilt as DirectAudio and playback continues from the
        // saved position.
        resumePlayback(VideoSource.Type.DirectAudio);
        pauseIfNeeded(paused, pausedByFocus);
    }

    @Override
    public final void start() {
        videoView.start();
    }

    @Override
    public final void release() {
        // release does the same as stop: it calls stopPlayback on the view.
        videoView.stopPlayback();
    }

    @Override
    public final int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o == this)
            result = true;
        else if (!(o instanceof VideoPlayer2))
            result = false;
        else {
            VideoPlayer2 provider = (VideoPlayer2) o;
            // Equality follows the URL string and the stored headers, matching hashCode below.
            result = (ObjectHelper.equal(getUrl(), provider.getUrl()) && ObjectHelper.equal(headers, provider.headers));
        }

        return result;
    }

    @Override
    public final int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public final void prepare() {
        throw Exceptions.unsupported("STUB!");
    }

    @Override
    public final void close() {
        throw Exceptions.unsupported("STUB!");
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getUrl(), headers});
    }

    @Override
    public final boolean isReady() {
        // Ready means prepared and not in the error state (-1).
        return (videoView.isPrepared() && videoView.getCurrentState() != -1);
    }

    @Override
    public final MediaPlayerState getState() {
        int currentState = videoView.getCurrentState();
        MediaPlayerState result;
        // The view's numeric states map one to one onto MediaPlayerState, except for 4. State 4
        // reads as PAUSED_BY_FOCUS when the state field holds that value, and as PAUSED otherwise.
        // For example, view state 4 after setState(PAUSED_BY_FOCUS) reads as PAUSED_BY_FOCUS.
        // Unknown codes are logged and read as ERROR.
        switch (currentState) {
            case -1:
                result = MediaPlayerState.ERROR;
                break;
            case 0:
                result = MediaPlayerState.IDLE;
                break;
            case 1:
                result = MediaPlayerState.PREPARING;
                break;
            case 2:
                result = MediaPlayerState.PREPARED;
                break;
            case 3:
                result = MediaPlayerState.PLAYING;
                break;
            case 4:
                if (state == MediaPlayerState.PAUSED_BY_FOCUS) {
                    result = MediaPlayerState.PAUSED_BY_FOCUS;
                } else {
                    result = MediaPlayerState.PAUSED;
                }
                break;
            case 5:
                result = MediaPlayerState.PLAYBACK_COMPLETED;
                break;
            default:
                logger.error("unsupported player state: {}", currentState);
                result = MediaPlayerState.ERROR;
                break;
        }
        return result;
    }

    @Override
    public final int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final TextureView getVideoView() {
        return videoView;
    }

    @Override
    public boolean removeObserver(Observer<? super VideoPlayerApi> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public String toString() {
        return ObjectHelper.toStringHelper(this).add("url", getUrl()).toString();
    }

}
