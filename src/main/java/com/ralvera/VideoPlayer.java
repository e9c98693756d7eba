/*
 * Drives a VideoPlaybackController for a TextureView. The view's surface lifecycle is forwarded to
 * the controller. createRenderer returns an HLS, direct video or direct audio renderer builder
 * chosen by source type, but the caller must assign it to rendererBuilder before prepare or play
 * can build anything. prepare, play, seekTo and release operate the controller, which is created
 * on demand and dropped on release. Controller events arrive through the Listener methods and are
 * copied to this class's error, state and video-size listener sets, while the static functions
 * expose controller queries for use with Optional.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class VideoPlayer implements VideoPlaybackController.Listener {

    /**
     * Each function reads one value from a controller, for use with Optional.transform as
     * getPlaybackState does.
     */
    public static final Function<VideoPlaybackController, Long>
            CURRENT_POSITION = new CurrentPositionFunction();
    public static final Function<VideoPlaybackController, Integer>
            BUFFERED_PERCENTAGE = new BufferedPercentageFunction();
    public static final Function<VideoPlaybackController, Long>
            BUFFERED_POSITION = new BufferedPositionFunction();
    public static final Function<VideoPlaybackController, Long>
            DURATION = new DurationFunction();
    public static final Function<VideoPlaybackController, Integer>
            PLAYBACK_STATE = new PlaybackStateFunction();
    public static final Predicate<VideoPlaybackController>
            PLAY_WHEN_READY = new PlayingPredicate();

    public static final Logger logger = Loggers.getLogger(VideoPlayer.class, Markers.player);
    private final TextureView textureView;
    public String userAgent;
    public ImmutableMap<String, String> headers;
    /**
     * Set when the surface is destroyed so the next play rebuilds renderers; prepare and play
     * clear it.
     */
    public boolean sourceChanged;
    /**
     * Present while the TextureView has a live surface texture.
     */
    public Optional<Surface> surface;
    /**
     * Absent before the first prepare and after release, which is exactly what isReleased reports.
     */
    public Optional<VideoPlaybackController> player;
    public Optional<MediaRendererBuilder> rendererBuilder;
    public final Set<ErrorListener> errorListeners;
    public final Set<StateListener> stateListeners;
    public final Set<VideoSizeListener> videoSizeListeners;
    public long maxPosition;

    public VideoPlayer(TextureView textureView) {
        stateListeners  = new HashSet<StateListener>();
        errorListeners  = new HashSet<ErrorListener>();
        videoSizeListeners = new HashSet<VideoSizeListener>();
        surface = Optional.absent();
        player = Optional.absent();
        rendererBuilder = Optional.absent();
        maxPosition    = Long.MAX_VALUE;
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                logger.debug("{}x{}", width, height);
                // A new Surface wraps the texture and goes to the existing controller; a
                // controller made later gets it in prepare.
                surface = Optional.of(new Surface(st));
                for (VideoPlaybackController player: player.asSet()) {
                    player.setSurface(surface.get());
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                logger.debug("{}x{}", width, height);
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                logger.debug("destroy surface");
                for (VideoPlaybackController player: player.asSet()) {
                    // The controller drops its surface reference and updates before the Surface
                    // itself is released.
                    player.surface = null;
                    player.updateSurface(true);
                }
                if (surface.isPresent()) {
                    surface.get().release();
                    surface = Optional.absent();
                }
                // Renderers built against the old surface are rebuilt on the next play.
                sourceChanged = true;
                // Returning true tells the TextureView it may release the SurfaceTexture itself
                // once this method returns.
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    /**
     * Stores the user agent, headers and offset on this object as well as passing them to the
     * chosen builder.
     */
    public final MediaRendererBuilder createRenderer(VideoSource source,
                                                     String userAgent,
                                                     ImmutableMap<String, String> headers,
                                                     long maxOffset) {
        logger.debug("current render for {}, type {}", source.uri, source.type);
        this.userAgent = userAgent;
        this.headers = headers;
        this.maxPosition = maxOffset;
        PlayerBuilder builder;
        // Only HLS receives the headers and maxOffset, and the offset becomes the HLS builder's
        // bitrate cap; the direct builders use just the user agent and URI.
        switch (source.type) {
            case HLS:
                Context context = textureView.getContext();
                builder = new HlsRendererBuilder.Builder(context);
                builder.userAgent = userAgent;
                builder.url = source.uri;
                builder.headers = headers;
                builder.startPosition = maxOffset;
                return builder.build();
            case Direct:
                context = this.textureView.getContext();
                builder = new DirectVideoRendererBuilder.Builder(context);
                builder.userAgent = userAgent;
                builder.url = source.uri;
                return builder.build();
            case DirectAudio:
                context = this.textureView.getContext();
                builder = new DirectAudioRendererBuilder.Builder(context);
                builder.userAgent = userAgent;
                builder.url = source.uri;
                return builder.build();
        }
        // Reached for a type that no case handles; a null type throws NullPointerException at the
        // switch instead.
        throw new IllegalArgumentException("Current source.type is not supported.");
    }

    public final void prepare() {
        logger.debug("prepare");
        // The controller is made lazily and registers this object as a listener; if there is no
        // surface yet, it receives null.
        if (!player.isPresent()) {
            player = Optional.of(new VideoPlaybackController());
            player.get().listeners.add(this);
            player.get().setSurface(surface.orNull());
        }
        if (rendererBuilder.isPresent()) {
            // The controller takes the builder and its event listener, so renderer callbacks for
            // this build reach this controller.
            VideoPlaybackController player = this.player.get();
            player.rendererBuilder = rendererBuilder.get();
            player.eventListener = player.rendererBuilder.eventListener;
            // The event listener is pointed back at this controller so its callbacks reach it.
            player.eventListener.player = player;
            player.updateSurface(false);
            // Runs on every prepare, even when the controller already existed, so each call starts
            // a new build.
            player.prepareRenderers();
            sourceChanged = false;
        } else {
            logger.error("render builder is not set");
        }
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        logger.debug("{}x{}, unappliedRotationDegrees = {}, pixelWidthHeightRatio = {}", width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        // The rotation value is not forwarded; size listeners get only the width, height and pixel
        // ratio.
        for (VideoSizeListener listener: videoSizeListeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    /**
     * prepare starts a fresh build, and then the position is set and playback is requested.
     */
    public final void resume(long maxOffset) {
        logger.debug("resume");
        prepare();
        seekTo(maxOffset);
        play();
    }

    @Override
    public final void onError(Exception ex) {
        logger.error("player error", ex);
        // Errors are logged and then passed to every registered error listener.
        for (ErrorListener listener: errorListeners) {
            listener.onError(ex);
        }
    }

    @Override
    public final void onStateChanged(boolean playWhenReady, int playbackState) {
        logger.debug("playWhenReady = {}, playbackState = {}", playWhenReady, playbackState);
        for (StateListener listener: stateListeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    public final void release() {
        logger.debug("release");
        for (VideoPlaybackController player: player.asSet()) {
            player.listeners.remove(this);
            // Cancelling first means a pending HLS manifest result arrives at a silenced callback.
            if (player.rendererBuilder != null) {
                player.rendererBuilder.cancel();
            }
            player.rendererBuildingState = 1;
            player.surface = null;
            player.player.release();
        }
        // rendererBuilder is kept, so a later play or prepare can build again from the same
        // source.
        player = Optional.absent();
    }

    public final void seekTo(long offsetMs) {
        logger.debug("seek to {}", offsetMs);
        for (VideoPlaybackController player: player.asSet()) {
            // A seek is skipped when the controller already reports that exact position.
            if (player.getCurrentPosition() != offsetMs) {
                player.seekTo(offsetMs);
            }
        }
    }

    public final boolean isReleased() {
        return !player.isPresent();
    }

    public final void play() {
        logger.debug("play: {}", rendererBuilder.isPresent() ? rendererBuilder.get().uri : "null");
        if (!player.isPresent()) {
            // After release, or before first use, play prepares first, which also starts a build.
            prepare();
        }
        if (rendererBuilder.isPresent()) {
            for (VideoPlaybackController player: player.asSet()) {
                // Rebuilds if the surface was destroyed since the last prepare or play.
                if (sourceChanged) {
                    player.prepareRenderers();
                    sourceChanged = false;
                }
                // A finished stream restarts from the beginning instead of staying at the end.
                if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                    player.seekTo(0);
                }
                player.setPlayWhenReady(true);
            }
        } else {
            logger.debug("Cannot start to play, render builder is not present");
        }
    }

    public final boolean isPlaying() {
        boolean isPlaying = false;
        if (player.isPresent()) {
            VideoPlaybackController player = this.player.get();
            // Buffering or idle counts as not playing, even when playWhenReady is set.
            isPlaying = player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
        }
        return isPlaying;
    }

    public final boolean isPlayWhenReady() {
        return OptionalUtils.filterOptional(player, PLAY_WHEN_READY).isPresent();
    }

    public final int getPlaybackState() {
        // Returns STATE_IDLE when there is no controller.
        return player.transform(PLAYBACK_STATE).or(ExoPlayer.STATE_IDLE);
    }

    public interface VideoSizeListener {

        void onVideoSizeChanged(int width, int height, float compositeAspectRatio);
    }

    public interface StateListener {

        void onStateChanged(boolean playWhenReady, int playbackState);
    }

    public interface ErrorListener {

        void onError(Exception e);
    }

    /**
     * Buffered position, buffered percentage and duration come straight from the underlying
     * player, while current position and playback state go through the controller.
     */
    static final class BufferedPositionFunction implements Function<VideoPlaybackController, Long> {
        @Override
        public final Long apply(VideoPlaybackController input) {
            return input.player.getBufferedPosition();
        }
    }

    static final class BufferedPercentageFunction implements Function<VideoPlaybackController, Integer> {
        @Override
        public final Integer apply(VideoPlaybackController input) {
            return input.player.getBufferedPercentage();
        }
    }

    static final class CurrentPositionFunction implements Function<VideoPlaybackController, Long> {
        @Override
        public final Long apply(VideoPlaybackController input) {
            return input.getCurrentPosition();
        }
    }

    static final class DurationFunction implements Function<VideoPlaybackController, Long> {
        @Override
        public final Long apply(VideoPlaybackController input) {
            return input.player.getDuration();
        }
    }

    static final class PlayingPredicate implements Predicate<VideoPlaybackController> {
        @Override
        public final boolean apply(VideoPlaybackController input) {
            return input.getPlayWhenReady();
        }
    }

    static final class PlaybackStateFunction implements Function<VideoPlaybackController, Integer> {
        @Override
        public final Integer apply(VideoPlaybackController input) {
            return input.getPlaybackState();
        }
    }
}
