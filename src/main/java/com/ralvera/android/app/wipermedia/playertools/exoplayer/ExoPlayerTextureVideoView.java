/*
 * Shows video from a VideoPlayer engine in a TextureView and presents it through a
 * MediaPlayer-style control API. setVideoURI resets the engine and registers the three inner
 * engine listeners. It then builds a renderer for a VideoSource and prepares. Engine callbacks
 * flow into PlayerStateListener, ErrorListener and VideoSizeListener, which fire the registered
 * listeners and end in notifyStateChanged. notifyStateChanged maps ExoPlayer states to view states
 * -1..5 through getCurrentState and tells the state listener and observers only when something
 * changed. Seeks made before preparation wait in pendingSeekPos until the engine first buffers or
 * becomes ready.
 */
package com.ralvera.android.app.wipermedia.playertools.exoplayer;

import com.ralvera.utils.observers.Observer;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.VideoViewScaleHelper;
import com.ralvera.ObjectHelper;
import com.ralvera.WakeLockManager;
import com.ralvera.PlaybackPositions;
import com.ralvera.HlsRendererBuilder;
import com.ralvera.VideoPlayer;
import com.ralvera.VideoPlaybackController;
import com.ralvera.VideoControl;
import com.ralvera.ExtendedVideoPlayer;
import com.ralvera.PlayerListenerRegistry;
import com.ralvera.VersionUtils;
import com.ralvera.WeakCallbacks;
import com.ralvera.OptionalUtils;
import com.ralvera.Markers;
import com.ralvera.Loggers;
import com.ralvera.ObservableValue;
import com.ralvera.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;

public class ExoPlayerTextureVideoView extends TextureView implements ExtendedVideoPlayer {
	public static final Logger log = Loggers.getLogger(ExoPlayerTextureVideoView.class, Markers.player);

	/**
	 * Engine this view drives; its player Optional holds the controller, and calls routed through
	 * asSet() or transform().or() do nothing or return the default when it is absent.
	 */
	public final VideoPlayer player;
	/**
	 * Observers told through notifyObservers on each seek and on each reported state change.
	 */
	private final ObservableValue<VideoControl> observers = new ObservableValue<VideoControl>(this);
	/**
	 * Set once prepared listeners have been told; cleared by resumeAt, setVideoURI and start from
	 * idle so the next prepare tells them again.
	 */
	public boolean preparedNotified;
	/**
	 * Seek target in ms held while not prepared; 0 means none, so a pending seek to 0 cannot be
	 * stored.
	 */
	private int pendingSeekPos;
	/**
	 * True while wake locks are held, so start acquires them once and resetPlayer releases them
	 * once.
	 */
	private boolean keepAwake;
	/**
	 * Video size from the last size callback; onMeasure scales only when both are positive.
	 */
	private int videoWidth;
	private int videoHeight;

	/**
	 * Alters the rendered video's dimensions to maintain aspect ratio
	 */
	private final VideoViewScaleHelper scaleHelper = new VideoViewScaleHelper();
	/**
	 * Manager to keep device awake during video playback
	 */
	private final WakeLockManager wakeLock;
	private final String userAgent;
	private final List<PlayerListenerRegistry.PreparedListener> preparedListeners = new ArrayList<PlayerListenerRegistry.PreparedListener>();
	private final VideoPlayer.StateListener playerStateListener;
	private final VideoPlayer.ErrorListener playerErrorListener;
	private final VideoPlayer.VideoSizeListener videoSizeListener;
	private Optional<PlayerListenerRegistry.CompletionListener> completionListener;
	private Optional<PlayerListenerRegistry.ErrorListener> errorListener;
	private Optional<PlayerListenerRegistry.InfoListener> infoListener;
	private Optional<PlayerListenerRegistry.StateListener> stateListener;
	private Optional<PlayerListenerRegistry.PlayerCallback> bufferingListener;
	/**
	 * View state code (-1..5, see getCurrentState) last reported by notifyStateChanged.
	 */
	private int currentState;
	/**
	 * Engine playback state at the end of the last notifyStateChanged; while it is still idle,
	 * getCurrentState reports ready or buffering as prepared (2).
	 */
	private int lastState;
	/**
	 * Set by the engine error callback; makes getCurrentState report -1 until a seek, start, reset
	 * or non-idle engine state clears it.
	 */
	private boolean inErrorState;
	/**
	 * Play-when-ready flag at the last notify, so a pause or resume with no engine state change is
	 * still reported.
	 */
	private boolean lastPlayWhenReady;
	/**
	 * Source last given to setVideoURI; Uri.EMPTY counts as no source in isAttached.
	 */
	public Optional<Uri> uri;
	/**
	 * Posted to rerun notifyStateChanged later; callers remove it before each re-post so pending
	 * runs do not pile up.
	 */
	private final Runnable notifyRunnable;
	/**
	 * Guards notifyStateChanged against reentry from listener callbacks.
	 */
	private boolean notifyInProgress;

	/**
	 * Narrows a millisecond value to int: 3000000000 becomes 2147483647 with a warning, and a
	 * negative value becomes 0.
	 */
	private static int clampDuration(long l) {
		if (l > Integer.MAX_VALUE) {
			log.warn("duration more than {} is not supported", Integer.MAX_VALUE);
		}
		return (int)Math.max(0, Math.min(l, Integer.MAX_VALUE));
	}

	/**
	 * Each constructor sets the same defaults: no listeners or URI, and engine callbacks built but
	 * not registered until setVideoURI. lastState starts idle so the first ready or buffering
	 * state is reported as prepared.
	 */
	public ExoPlayerTextureVideoView(Context context) {
		super(context);
		wakeLock = new WakeLockManager(context);
		player = new VideoPlayer(this);
		// User agent from app config, passed to each renderer created in setVideoURI.
		userAgent = WiperApplication.getInstance().getConfig().userAgent;
		
		this.stateListener = Optional.absent();
		this.completionListener = Optional.absent();
		this.errorListener = Optional.absent();
		this.infoListener = Optional.absent();
		this.bufferingListener = Optional.absent();
		this.uri = Optional.absent();
		
		// notification
		this.notifyRunnable = WeakCallbacks.weakRunnable(this, new StateNotifier());
		this.playerStateListener = new PlayerStateListener();
		this.playerErrorListener = new ErrorListener();
		this.videoSizeListener = new VideoSizeListener();
		this.lastState = com.google.android.exoplayer.ExoPlayer.STATE_IDLE;
		// view state 0 is idle
		this.currentState = 0;

		initialize();
	}

	public ExoPlayerTextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wakeLock = new WakeLockManager(context);
		player = new VideoPlayer(this);
		userAgent = WiperApplication.getInstance().getConfig().userAgent;

		this.stateListener = Optional.absent();
		this.completionListener = Optional.absent();
		this.errorListener = Optional.absent();
		this.infoListener = Optional.absent();
		this.bufferingListener = Optional.absent();
		this.uri = Optional.absent();
		
		this.notifyRunnable = WeakCallbacks.weakRunnable(this, new StateNotifier());
		this.playerStateListener = new PlayerStateListener();
		this.playerErrorListener = new ErrorListener();
		this.videoSizeListener = new VideoSizeListener();
		this.lastState = com.google.android.exoplayer.ExoPlayer.STATE_IDLE;
		this.currentState = 0;

		initialize();
	}

	public ExoPlayerTextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		wakeLock = new WakeLockManager(context);
		player = new VideoPlayer(this);
		userAgent = WiperApplication.getInstance().getConfig().userAgent;

		this.stateListener = Optional.absent();
		this.completionListener = Optional.absent();
		this.errorListener = Optional.absent();
		this.infoListener = Optional.absent();
		this.bufferingListener = Optional.absent();
		this.uri = Optional.absent();
		
		this.notifyRunnable = WeakCallbacks.weakRunnable(this, new StateNotifier());
		this.playerStateListener = new PlayerStateListener();
		this.playerErrorListener = new ErrorListener();
		this.videoSizeListener = new VideoSizeListener();
		this.lastState = com.google.android.exoplayer.ExoPlayer.STATE_IDLE;
		this.currentState = 0;

		initialize();
	}

	/**
	 * Queues a first notifyStateChanged pass, which records lastState and lastPlayWhenReady from
	 * the engine.
	 */
	private void initialize() {
		log.debug("initialize");

		setId(com.ralvera.android.R.id.video_view_id);
		post(notifyRunnable);
	}

	/**
	 * Stops and rewinds the controller, releases the engine and unregisters this view's engine
	 * listeners, so setVideoURI can add them again without duplicates. Also drops wake locks if
	 * held; the URI and pending seek are left for the caller.
	 */
	private void resetPlayer() {
		log.debug("{}", this);
		inErrorState = false;
		
		VideoPlayer.logger.debug("stop");
		for (VideoPlaybackController controller : player.player.asSet()) {
			controller.stopPlayer();
			controller.seekTo(0L);
		}
		player.release();
		player.stateListeners.remove(Preconditions.checkNotNull(playerStateListener));
		player.errorListeners.remove(Preconditions.checkNotNull(playerErrorListener));
		player.videoSizeListeners.remove(Preconditions.checkNotNull(videoSizeListener));
        
        if(keepAwake) {
            wakeLock.releaseLocks();
            keepAwake = false;
        }
	}
	
	/**
	 * Applies a seek stored while the player was not prepared, then clears it so it is not applied
	 * again. Prepared listeners are told only once per prepare cycle: every listener in the list
	 * is told, then preparedNotified is true.
	 */
	private void notifyPrepared() {
		if (pendingSeekPos != 0) {
			log.debug("player is prepared, seek to {} ms", pendingSeekPos);
			seekTo(pendingSeekPos);
			pendingSeekPos = 0;
		}

        // Snapshot taken before the loop so that setting preparedNotified on the first listener
        // does not stop the rest from being told.
        boolean notified = preparedNotified;
        for(final PlayerListenerRegistry.PreparedListener listener : this.preparedListeners) {
            if(!notified) {
                listener.onPrepared(this);
                preparedNotified = true;
            }
        }
	}
	
	@Override
	public final void clearPreparedListeners() {
        this.preparedListeners.clear();
	}

	@Override
	public final void suspend() {
		log.debug("suspend. {}", this);
		VideoPlayer.logger.debug("suspend");
		for (VideoPlaybackController controller : this.player.player.asSet()) {
			controller.stopPlayer();
			this.player.release();
		}
		this.player.sourceChanged = true;
	}
	
	@Override
	public final void resumeAt(int position) {
		log.debug("{}", this);
		this.preparedNotified = false;
		this.player.resume(position);
		notifyStateChanged();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public final void stopPlayback() {
		log.debug("{}", this);
		resetPlayer();
		notifyStateChanged();
	}

	@Override
	public int getAudioSessionId() {
		// Only an HLS renderer builder yields a session id; any other builder, or none, gives 0.
		return OptionalUtils.keepType(this.player.rendererBuilder, HlsRendererBuilder.class).transform(HlsRendererBuilder.AUDIO_SESSION_ID).or(0);
	}

	@Override
	public int getBufferPercentage() {
		// 0 when no controller exists.
		return this.player.player.transform(VideoPlayer.BUFFERED_PERCENTAGE).or(0);
	}

	@Override
	public int getCurrentPosition() {
		// Before preparation, reports a stored seek target: seekTo(5000) while preparing reads
		// back 5000 instead of the engine position.
		return pendingSeekPos > 0 && !isPrepared() ? 
				pendingSeekPos : clampDuration(this.player.player.transform(VideoPlayer.CURRENT_POSITION).or(0L));
	}

	@Override
	public void setOnStateListener(final PlayerListenerRegistry.StateListener listener) {
		log.debug("set state onStateChangedListenerPresenter, {}", listener);
		this.stateListener = Optional.fromNullable(listener);
	}

	@Override
	public int getDuration() {
		return clampDuration(this.player.player.transform(VideoPlayer.DURATION).or(0L));
	}

	@Override
	public Uri getUri() {
		// Returns Uri.EMPTY when no URI has been set.
		return uri.or(Uri.EMPTY);
	}

	@Override
	public final boolean isInPlaybackState() {
		int state = this.player.getPlaybackState();
		// Counts as in playback only in the ready or buffering states, and only while paused
		// (play-when-ready off), like TextureVideoView's paused state.
		return !player.isPlayWhenReady() && (state == com.google.android.exoplayer.ExoPlayer.STATE_READY || state == com.google.android.exoplayer.ExoPlayer.STATE_BUFFERING);
	}

	@Override
	public final boolean isBuffering() {
		return this.player.getPlaybackState() == com.google.android.exoplayer.ExoPlayer.STATE_BUFFERING;
	}

	public final boolean isReleased() {
		return this.player.isReleased();
	}
	
	@Override
	public void seekTo(int msec) {
		log.debug("seek to {} ms. {}", msec, this);
		this.inErrorState = false;
		
		if(this.isPrepared()) {
			int validmsec = PlaybackPositions.clampPosition(this, msec);

			if(msec != validmsec) {
				log.debug("seek pos was changed to {} ms, requested pos ({} ms) is invalid", validmsec, msec);
			}
			this.player.seekTo(validmsec);
			pendingSeekPos = 0;
		}
		else {
			log.debug("player is not prepared, store pos to seek later");
			pendingSeekPos = msec;
		}
		notifyObservers();
	}

	public void setOnBufferingUpdateListener(PlayerListenerRegistry.PlayerCallback listener) {
		this.bufferingListener = Optional.fromNullable(listener);
	}

	@Override
	public int getCurrentState() {
		// -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
		int state = -1;

		if(this.inErrorState) {
			state = -1;
		}
		else {
			int playerState = this.player.getPlaybackState();
			switch (playerState) {
				case com.google.android.exoplayer.ExoPlayer.STATE_IDLE:
					state = 0;
					break;
				case com.google.android.exoplayer.ExoPlayer.STATE_PREPARING:
					state = 1;
					break;
				case com.google.android.exoplayer.ExoPlayer.STATE_BUFFERING:
				case com.google.android.exoplayer.ExoPlayer.STATE_READY:
					// The first ready or buffering state after idle is reported as prepared (2);
					// the re-posted notify runs once lastState has left idle, and then reports
					// playing (3) or paused (4) from play-when-ready.
					if (this.lastState == com.google.android.exoplayer.ExoPlayer.STATE_IDLE) {
						removeCallbacks(notifyRunnable);
						post(notifyRunnable);
						state = 2;
					} else {
						state = this.player.isPlayWhenReady() ? 3 : 4;
					}
					break;
				case com.google.android.exoplayer.ExoPlayer.STATE_ENDED:
					state = 5;
					break;
				// Unknown engine states keep the initial -1, the error code.
				default:
					log.error("unknown player state: {}", playerState);
					break;
			}
		}
		return state;
	}

	@Override
	public void setOnCompletionListener(PlayerListenerRegistry.CompletionListener paramOnCompletionListener) {
		this.completionListener = Optional.fromNullable(paramOnCompletionListener);
	}

	@Override
	public void setOnErrorListener(PlayerListenerRegistry.ErrorListener paramOnErrorListener) {
		this.errorListener = Optional.fromNullable(paramOnErrorListener);
	}

	@Override
	public void setOnInfoListener(PlayerListenerRegistry.InfoListener paramOnInfoListener) {
		this.infoListener = Optional.fromNullable(paramOnInfoListener);
	}

	@Override
	public final void setOnPreparedListener(PlayerListenerRegistry.PreparedListener preparedListener) {
		// Listeners build up until clearPreparedListeners() and are never replaced. A null
		// listener is rejected.
		this.preparedListeners.add(Preconditions.checkNotNull(preparedListener));
	}

	@Override
	public void setVideoAsset(String assetName) {
		setVideoURI(Uri.parse("asset:///" + assetName), VideoSource.Type.Direct);
	}

	public void setVideoPath(String path, VideoSource.Type type) {
		setVideoURI(Uri.parse(path), type);
	}

	@Override
	public void setVideoURI(Uri uri, VideoSource.Type type) {
		// Two-argument form passes null headers.
		setVideoURI(uri, type, null);
	}

	@Override
	public void setVideoURI(Uri uri, VideoSource.Type type, ImmutableMap<String, String> headers) {
		// Resets the engine first, then stores the new URI and clears the pending seek and
		// prepared flag before building.
		log.debug("uri {} {}", uri, this);
		Preconditions.checkNotNull(uri);

		resetPlayer();
		this.uri = Optional.of(uri);
		this.pendingSeekPos = 0;
		this.preparedNotified = false;
		
		// Only a non-empty URI builds and prepares; Uri.EMPTY leaves the view reset, with no state
		// notify.
		if (isAttached()) {
			// Listeners go in before prepare so the first engine callbacks are seen.
			player.stateListeners.add(Preconditions.checkNotNull(playerStateListener));
			player.errorListeners.add(Preconditions.checkNotNull(playerErrorListener));
			player.videoSizeListeners.add(Preconditions.checkNotNull(videoSizeListener));

			VideoSource source = new VideoSource(uri, type);
			VideoPlayer.logger.debug("source = {}, userAgent = {}, bitrateLimit = {}", source, userAgent, Long.MAX_VALUE);
			// Long.MAX_VALUE is passed as the bitrate limit; a null result from createRenderer is
			// stored as absent.
			player.rendererBuilder = Optional.fromNullable(player.createRenderer(source, userAgent, headers, Long.MAX_VALUE));
			player.sourceChanged = true;

			// Binds the existing surface to the controller only when both are present.
			for (ImmutablePair<VideoPlaybackController, Surface> pair : OptionalUtils.zipOptionals(player.player, player.surface).asSet()) {
				pair.left.setSurface(pair.right);
			}
			player.prepare();
			notifyStateChanged();
		}
	}

	/**
	 * Turns engine state changes into prepared, info and completion callbacks, and ends each
	 * change with notifyStateChanged.
	 */
	final class PlayerStateListener implements VideoPlayer.StateListener {
		@Override
		public void onStateChanged(boolean playWhenReady, int playbackState) {
			log.debug("playWhenReady = {}, playback state = {}", playWhenReady, playbackState);

			// Any state other than idle clears the error flag, so recovery after an error is
			// reported again.
			if(playbackState != com.google.android.exoplayer.ExoPlayer.STATE_IDLE) {
				inErrorState = false;
			}
			
			switch (playbackState) {
				case com.google.android.exoplayer.ExoPlayer.STATE_BUFFERING: {
					// Buffering and ready both call notifyPrepared, so whichever comes first after
					// prepare applies the pending seek and tells prepared listeners.
					notifyPrepared();
					for(final PlayerListenerRegistry.PlayerCallback buffering : bufferingListener.asSet()) {
						// buffering progress is not forwarded
					}
					for (final PlayerListenerRegistry.InfoListener info : infoListener.asSet()) {
						info.onInfo(ExoPlayerTextureVideoView.this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
					}
					break;
				}
				
				case com.google.android.exoplayer.ExoPlayer.STATE_READY: {
					notifyPrepared();
					for(final PlayerListenerRegistry.PlayerCallback buffering : bufferingListener.asSet()) {
						// buffering progress is not forwarded
					}
					for (final PlayerListenerRegistry.InfoListener info : infoListener.asSet()) {
						info.onInfo(ExoPlayerTextureVideoView.this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
						// Rendering start goes out only when playback is requested and a surface
						// exists, and only to a set info listener.
						if (playWhenReady && player.surface.isPresent()) {
							log.debug("rendering start");
							info.onInfo(ExoPlayerTextureVideoView.this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
						}
					}
					break;
				}
				
				case com.google.android.exoplayer.ExoPlayer.STATE_ENDED: {
					log.debug("on completion {} ", ExoPlayerTextureVideoView.this);
					log.debug("current pos: {}, duration: {}", getCurrentPosition(), getDuration());
					
					for(final PlayerListenerRegistry.CompletionListener listener : completionListener.asSet()) {
						listener.onCompletion(ExoPlayerTextureVideoView.this);
					}
					break;
				}
				
				case com.google.android.exoplayer.ExoPlayer.STATE_IDLE:
				case com.google.android.exoplayer.ExoPlayer.STATE_PREPARING:
				default:
					// nothing
			}
			notifyStateChanged();
		}
	}

	/**
	 * Marks the error state so getCurrentState returns -1, gives the error listener codes 0, 0
	 * with nothing from the exception, and tells the state listener -1 directly before the regular
	 * notify.
	 */
	final class ErrorListener implements VideoPlayer.ErrorListener {
		@Override
		public void onError(Exception e) {
			log.error("Error: {}. {}", e, ExoPlayerTextureVideoView.this);
			inErrorState = true;
			for (final PlayerListenerRegistry.ErrorListener error : errorListener.asSet()) {
				error.onError(0, 0);
			}
			if (stateListener.isPresent()) {
				stateListener.get().onStateChanged(ExoPlayerTextureVideoView.this, -1);
			}
			notifyStateChanged();
		}
	}
	
	/**
	 * Stores the video size for onMeasure; a zero width or height is recorded but triggers no
	 * buffer resize or layout.
	 */
	final class VideoSizeListener implements VideoPlayer.VideoSizeListener {
		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public final void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
			log.debug("width {}, height {}, pixelWidthHeightRatio {}, {}", width, height, pixelWidthHeightRatio, ExoPlayerTextureVideoView.this);
			videoWidth = width;
			videoHeight = height;
			if (width != 0 && height != 0) {
				SurfaceTexture texture = ExoPlayerTextureVideoView.this.getSurfaceTexture();
				// setDefaultBufferSize exists from API 15 on, so older devices skip it.
				if (texture != null && VersionUtils.hasIceCreamSandwichMr1()) {
					texture.setDefaultBufferSize(width, height);
				}
				requestLayout();
			}
		}
	}
	
	/**
	 * Static, so it holds no implicit reference to the view; it gets the view as an Optional and
	 * does nothing when it is absent.
	 */
	static final class StateNotifier implements WeakCallbacks.OptionalAction<ExoPlayerTextureVideoView> {
		@Override
		public final void run(Optional<ExoPlayerTextureVideoView> weakView) {
			for(final ExoPlayerTextureVideoView view : weakView.asSet()) {
				view.notifyStateChanged();
			}			
		}
	}
	
	/**
	 * Reports the view state when it or play-when-ready changed since the last call. Example:
	 * pausing while ready keeps the engine state ready, but play-when-ready goes from true to
	 * false, so listeners get 4.
	 */
	public final void notifyStateChanged() {
		log.debug("onStateChangedListenerPresenter (isNotifyInProgress = {}). {}", notifyInProgress, this);
		// A call made from inside a listener is deferred to a posted run instead of recursing.
		if(notifyInProgress) {
			removeCallbacks(notifyRunnable);
			post(notifyRunnable);
		}
		else {
			notifyInProgress = true;
			int nextState = this.player.getPlaybackState();
			boolean nextPlayWhenReady = this.player.isPlayWhenReady();
			if (this.currentState != this.getCurrentState() || this.lastPlayWhenReady != nextPlayWhenReady) {
				this.currentState = this.getCurrentState();
				if(this.stateListener.isPresent()) {
					this.stateListener.get().onStateChanged(this, this.getCurrentState());
				}
				notifyObservers();
			}
			// Updated after the listener call so getCurrentState above still saw the old
			// lastState.
			this.lastState = nextState;
			this.lastPlayWhenReady = nextPlayWhenReady;
			notifyInProgress = false;
		}
	}
	
	@Override
	public void notifyObservers() {
		observers.notifyObservers();
	}

	@Override
	public boolean addObserver(Observer<? super VideoControl> listener) {
		return observers.addObserver(listener);
	}

	@Override
	public boolean removeObserver(Observer<? super VideoControl> listener) {
		return observers.removeObserver(listener);
	}

	@Override
	public final boolean isPrepared() {
		// Prepared means not released and past idle and preparing, so buffering, ready and ended
		// all count.
		int state = player.getPlaybackState();
		return !player.isReleased() && state != com.google.android.exoplayer.ExoPlayer.STATE_IDLE && state != com.google.android.exoplayer.ExoPlayer.STATE_PREPARING;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		log.debug("onMeasure({}, {}). {}", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec), this);

		if (videoWidth > 0 && videoHeight > 0) {
			// getDefaultSize returns the spec size for EXACTLY or AT_MOST and the video size for
			// UNSPECIFIED; a 1280x720 video under EXACTLY 1080 by AT_MOST 1920 gives 1080 by 1920
			// to the scale helper.
			int width = getDefaultSize(videoWidth, widthMeasureSpec);
			int height = getDefaultSize(videoHeight, heightMeasureSpec);
			Pair factor = this.scaleHelper.computeScale(this.getContext(), width, height, videoWidth, videoHeight);
			setScaleX((Float) factor.first);
			setScaleY((Float) factor.second);
		}

		// super still sets the measured size; the scale factors only change how the content is
		// drawn.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		log.debug("{}", this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void start() {
		log.debug("start. {}", this);
		this.inErrorState = false;

		if(!player.isPlaying()) {
			// avoid recurrent lock acquire
            if(!keepAwake) {
                wakeLock.acquireLocks();
                keepAwake = true;
            }
            
            // State is read before prepare; if the engine is still not prepared, seekTo below
            // stores the target again and notifyPrepared applies it later.
            int state = player.getPlaybackState();
			if(state == com.google.android.exoplayer.ExoPlayer.STATE_IDLE) {
			    this.preparedNotified = false;
				player.prepare();
			}
			
			if (state == com.google.android.exoplayer.ExoPlayer.STATE_ENDED) {
				log.debug("seek to 0 when start, playback state is completed");
				// Ended counts as prepared, so this seeks at once.
				seekTo(0);
				pendingSeekPos = 0;
			}
			else if(pendingSeekPos != 0) {
				log.debug("seek to {} ms when start", pendingSeekPos);
				seekTo(pendingSeekPos);
			}
			
            player.play();
		}
		notifyStateChanged();
	}

	@Override
	public void pause() {
		log.debug("pause. {}", this);

		VideoPlayer.logger.debug("pause");
		for (VideoPlaybackController controller : player.player.asSet()) {
			controller.setPlayWhenReady(false);
		}
        notifyStateChanged();
	}
	
	@Override
	public final boolean isAttached() {
		return uri.isPresent() && !ObjectHelper.equal(uri.get(), Uri.EMPTY);
	}
	
	@Override
	public int getTargetState() {
		return getCurrentState();
	}
	
	@Override
	public final boolean isPlayRequested() {
		return this.player.isPlayWhenReady();
	}

	@Override
	public final boolean isFullScreen() {
		return this.getParent() != null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public String toString() {
		return ObjectHelper.toStringHelper(this)
				.add("attached", getParent() != null)
				.add("Playback state", this.player.getPlaybackState())
				.add("Is in error state", inErrorState)
				.add("Last notified state", lastState)
				.add("Surface", this.player.surface.isPresent() ? "created" : "not created")
				.add("Is attached", isFullScreen())
				.add("Uri", this.uri)
				.toString();
	}
}
