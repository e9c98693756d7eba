/*
 * Plays video with an Android MediaPlayer drawn onto this TextureView's surface, keeping a current
 * state and a target state so that play, pause and seek requests made before the player is ready
 * are carried out once it is. Setting a URI or asset releases any old player and calls openVideo,
 * which builds and asynchronously prepares a player only when a source is set. The surface
 * listener calls openVideo again when the texture appears, which then hands the surface to the
 * existing player. The inner MediaPlayer listeners update sizes, buffer percentage and state and
 * pass events on to the client's callbacks. Every state change goes through setState, which drops
 * wake locks on leaving playback and notifies the state listener and observers.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import org.apache.commons.lang3.StringUtils;
import com.ralvera.utils.observers.Observer;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.playertools.VideoViewScaleHelper;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;
import com.ralvera.ObjectHelper;
import com.ralvera.WakeLockManager;
import com.ralvera.PlaybackPositions;
import com.ralvera.VideoControl;
import com.ralvera.ExtendedVideoPlayer;
import com.ralvera.PlayerListenerRegistry.CompletionListener;
import com.ralvera.PlayerListenerRegistry.ErrorListener;
import com.ralvera.PlayerListenerRegistry.InfoListener;
import com.ralvera.PlayerListenerRegistry.PlayerCallback;
import com.ralvera.PlayerListenerRegistry.PreparedListener;
import com.ralvera.PlayerListenerRegistry.StateListener;
import com.ralvera.AndroidHelpers;
import com.ralvera.VersionUtils;
import com.ralvera.OptionalUtils;
import com.ralvera.Markers;
import com.ralvera.Loggers;
import com.ralvera.ObservableValue;
import com.ralvera.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;

/**
 * The view itself is handed to MediaController.setMediaPlayer, so it also serves as the
 * controller's player control; clients drive it through the ExtendedVideoPlayer methods below.
 */
public class TextureVideoView extends TextureView implements ExtendedVideoPlayer {
	private static final Logger logger = Loggers.getLogger(TextureVideoView.class, Markers.player);

	/**
	 * Observers are notified from setState when either state changes and from every seekTo call.
	 */
	private final ObservableValue<VideoControl> observers = new ObservableValue<>(this);

	// settable by the client
	private Optional<Uri>                                 uri          = Optional.absent();
	/**
	 * An empty path means no asset; the asset is only read when no URI is set, because
	 * setDataSource checks the URI first.
	 */
	private String                                       assetPath    = "";

	/**
	 * Null means no request headers; otherwise a mutable HashMap copy is made on each openVideo
	 * and passed with the URI.
	 */
	private ImmutableMap<String, String>                      headers;

	// all possible internal states
	private static final int STATE_ERROR               = -1;
	private static final int STATE_IDLE                = 0;
	private static final int STATE_PREPARING           = 1;
	private static final int STATE_PREPARED            = 2;
	private static final int STATE_PLAYING             = 3;
	private static final int STATE_PAUSED              = 4;
	private static final int STATE_PLAYBACK_COMPLETED  = 5;

	// currentState is the view's current state.
	// targetState is the state that a method caller intends to reach.
	// For instance, regardless the view's current state,
	// calling pause() intends to bring the object to a target state
	// of STATE_PAUSED.
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;

	// All the stuff we need for playing and showing a video
	private Optional<Surface>        surface         = Optional.absent();
	private Optional<MediaPlayer>    mediaPlayer     = Optional.absent();
	/**
	 * Zero means no session has been obtained yet; the first player's session id is kept and given
	 * to every later player, so all players of this view share one audio session.
	 */
	private int                      audioSessionId;
	/**
	 * Video size stays 0 until the player reports it; while either value is 0, onMeasure falls
	 * back to the measure spec sizes.
	 */
	private int                      videoWidth;
	private int                      videoHeight;
	/**
	 * Surface size comes from the texture listener; onPrepared only starts playback when both
	 * values are non-zero.
	 */
	private int                      surfaceWidth;
	private int                      surfaceHeight;
	private Optional<MediaController>			mediaController = Optional.absent();

	private Optional<CompletionListener>	completionCallback = Optional.absent();
	private Optional<ErrorListener>				errorCallback = Optional.absent();
	private Optional<InfoListener>				infoCallback = Optional.absent();
	private Optional<StateListener>				stateCallback = Optional.absent();
	private Optional<PlayerCallback>			bufferingCallback = Optional.absent();
	/**
	 * Last percentage from the buffering listener, reset to 0 whenever a new player is opened.
	 */
	private int                                 bufferPercent;
	/**
	 * Requested position in milliseconds, 0 for none; kept after a seek so that start() and
	 * onPrepared can apply it again, and shown by getCurrentPosition while not playing.
	 */
	private int                                 pendingSeek;
	/**
	 * All three flags stay false until the first onPrepared sets them to true; releasing the
	 * player does not reset them.
	 */
	private boolean							canPause;
	private boolean							canSeekBackward;
	private boolean							canSeekForward;

	/**
	 * Each listener is created once and registered on every new MediaPlayer that openVideo builds.
	 */
	private final OnVideoSizeChangedListener videoSizeListener    = new VideoSizeListener();
	private final OnPreparedListener         preparedListener     = new PreparedListenerImpl();
	private final OnCompletionListener       completionListener   = new CompletionListenerImpl();
	private final OnInfoListener             infoListener         = new InfoListenerImpl();
	private final OnErrorListener            errorListener        = new ErrorListenerImpl();
	private final OnBufferingUpdateListener  bufferingListener    = new BufferingListener();
	private final SurfaceTextureListener     surfaceTextureListener = new SurfaceListener();

	private final VideoViewScaleHelper		scaleHelper	 = new VideoViewScaleHelper();
	/**
	 * Locks are taken in start() and released in setState whenever the state leaves STATE_PLAYING,
	 * as well as in pause, stopPlayback and releasePlayer.
	 */
	private final WakeLockManager					wakeLockHelper = new WakeLockManager(getContext());

	/**
	 * Listeners added here are not removed after they run, so each of them is called on every
	 * onPrepared until clearPreparedListeners empties the list.
	 */
	private final List<PreparedListener> pendingListeners = new ArrayList<PreparedListener>();

	/**
	 * Sets current and target state, notifies only if either of them changed.
	 */
	private void setState(final int state, final int targetState) {
		logger.debug("state {} {}", state, this);

		// Any move out of PLAYING, for example PLAYING to PAUSED or PLAYING to IDLE, gives up the
		// wake locks before the new state is stored.
		if((this.currentState == STATE_PLAYING) && (state != this.currentState)) {
			this.wakeLockHelper.releaseLocks();
		}

		// A change of only the target still notifies; pause() while preparing turns (PREPARING,
		// PLAYING) into (PREPARING, PAUSED), and the listener and observers hear of it.
		boolean notify = (state != this.currentState) || (targetState != this.targetState);

		this.currentState = state;
		this.targetState = targetState;

		if(notify) {
			logger.debug("listener {}. {}", this.stateCallback, this);
			if(this.stateCallback.isPresent()) {
				// The state callback receives only the new current state, never the target state.
				this.stateCallback.get().onStateChanged(this, this.currentState);
			}
			
			notifyObservers();
		}
	}

	/**
	 * With resetTargetState false, as from suspend(), the target is kept, so after the next
	 * openVideo and prepare the player starts again if the target was PLAYING.
	 */
	private void releasePlayer(final boolean resetTargetState) {
		logger.debug("{}", this);
		
		for(MediaPlayer mediaPlayer : this.mediaPlayer.asSet()) {
			mediaPlayer.reset();
			// The player is reset before release, and the field is cleared so that isPrepared and
			// the other getters report no player from now on.
			mediaPlayer.release();
			this.mediaPlayer = Optional.absent();
		}

		this.wakeLockHelper.releaseLocks();
		setState(STATE_IDLE, resetTargetState ? STATE_IDLE : this.targetState);
	}

	public TextureVideoView(Context context) {
		super(context);
		init();
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by the one-argument and three-argument constructors; the two-argument one reaches it
	 * through the three-argument one.
	 */
	private void init() {
		logger.debug("{}", this);

		this.videoWidth = 0;
		this.videoHeight = 0;
		setId(R.id.video_view_id);
		// Registering the listener here makes openVideo run again when the texture becomes
		// available, so a source set before layout still gets a surface.
		setSurfaceTextureListener(this.surfaceTextureListener);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Puts the view in (IDLE, IDLE); the first setState after construction notifies only if a
		// state differs from that.
		setState(STATE_IDLE, STATE_IDLE);
	}

	private void openVideo() {
		logger.debug("uri: {}, surface {}, {}", this.uri, this.surface, this);

		// With no URI or asset set there is nothing to open, and the method returns without
		// touching state.
		if(!isAttached()) {
			return;
		}

		// An existing player is only given the current surface, which can be null if the texture
		// has not been created yet; this is the branch taken when the texture appears after a
		// source was set.
		if(this.mediaPlayer.isPresent()) {
			logger.debug("player exists");
			this.mediaPlayer.get().setSurface(this.surface.orNull());
			requestLayout();
			invalidate();
			return;
		}

		try {
			MediaPlayer mediaPlayer = new MediaPlayer();
			this.mediaPlayer = Optional.of(mediaPlayer);
			// A partial wake lock keeps the CPU running while the player is playing.
			mediaPlayer.setWakeMode(getContext().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

			// The first player supplies the session id; later players are assigned the stored id
			// so the session stays the same.
			if(this.audioSessionId == 0) {
				this.audioSessionId = mediaPlayer.getAudioSessionId();
			} else {
				mediaPlayer.setAudioSessionId(this.audioSessionId);
			}

			mediaPlayer.setOnPreparedListener(this.preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeListener);
			mediaPlayer.setOnCompletionListener(this.completionListener);
			mediaPlayer.setOnErrorListener(this.errorListener);
			mediaPlayer.setOnInfoListener(this.infoListener);
			mediaPlayer.setOnBufferingUpdateListener(this.bufferingListener);
			this.bufferPercent = 0;

			// The data source has to be set before prepareAsync; a missing source throws
			// IllegalArgumentException, which the catch below turns into the error state.
			setDataSource(mediaPlayer);
			mediaPlayer.setSurface(this.surface.orNull());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepareAsync returns at once; the work continues in PreparedListenerImpl when the
			// player reports that it is ready.
			mediaPlayer.prepareAsync();

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			attachMediaController();
			// Because the earlier target is kept, a start() made before the source was set still
			// leads to playback once onPrepared runs.
			setState(STATE_PREPARING, this.targetState);
		} catch (IOException | IllegalArgumentException ex) {
			logger.warn("Unable to open content: {}. {}", this.uri, ex);
			// Both states become ERROR; when a player object exists, the internal error listener
			// is also run so the controller is hidden and the client's error callback learns of
			// the failure.
			setState(STATE_ERROR, STATE_ERROR);
			
			if(this.mediaPlayer.isPresent()) {
				this.errorListener.onError(this.mediaPlayer.get(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	
	/**
	 * The controller is wired only when a player and a controller both exist; setMediaController
	 * and openVideo each call this, so either order of setup works.
	 */
	private void attachMediaController() {
		for(ImmutablePair<MediaPlayer, MediaController> pair : OptionalUtils.zipOptionals(this.mediaPlayer, this.mediaController).asSet()) {
			MediaController controller = pair.right;
			controller.setMediaPlayer(this);
			// The controller anchors to the parent when the parent is a View, otherwise to this
			// view.
			View anchorView = (getParent() instanceof View) ? (View) getParent() : this;
			controller.setAnchorView(anchorView);
			// Enabled only once prepared; onPrepared enables it later when this runs during
			// preparing.
			controller.setEnabled(isPrepared());
		}
	}

	private void toggleMediaController() {
		for(MediaController controller : this.mediaController.asSet()) {
			if(controller.isShowing()) {
				controller.hide();
			} else {
				controller.show();
			}
		}
	}

	/**
	 * The descriptor is closed in the finally block even if setDataSource throws; a failure to
	 * close is only logged, so only the setDataSource error reaches openVideo.
	 */
	private void setAssetSource(final MediaPlayer player) throws IOException {
		AssetFileDescriptor assetDescriptor = null;

		try {
			assetDescriptor = getContext().getAssets().openFd(this.assetPath);
			player.setDataSource(assetDescriptor.getFileDescriptor(),
					assetDescriptor.getStartOffset(), assetDescriptor.getLength());
		} finally {
			if (assetDescriptor != null) {
				try {
					assetDescriptor.close();
				} catch (Exception ex) {
					logger.debug("error when close descriptor", ex);
				}
			}
		}
	}

	/**
	 * Assign data source to the player after it was created.
	 * 
	 * @param mediaPlayer - MediaPlayer to set data source for.
	 * @throws IOException on read errors
	 */
	private void setDataSource(MediaPlayer mediaPlayer) throws IOException {
		// Mutable copy of the request headers, null when none were given
		HashMap<String, String> headersCopy = (this.headers == null) ? null : Maps.newHashMap(this.headers);

		// Use video URI if avialable.
		if(this.uri.isPresent()) {
			// A URI wins over an asset path; setVideoURI leaves any old asset path in place, and
			// it is ignored while a URI is set.
			mediaPlayer.setDataSource(getContext(), this.uri.get(), headersCopy);
			return;
		}

		// Otherwise try to load asset fd
		if(StringUtils.isNotEmpty(this.assetPath)) {
			setAssetSource(mediaPlayer);
			return;
		}

		// No way to load data
		throw new IllegalArgumentException("source is not set");
	}

	@Override
	public void resumeAt(int msec) {
		// Opens the player or reattaches the surface; then seekTo records msec as a pending seek,
		// and start either plays now or sets the target so onPrepared plays from that position
		// later.
		openVideo();

		seekTo(msec);
		
		start();
	}

	@Override
	public void setOnPreparedListener(PreparedListener listener) {
		// Null is rejected; the same listener can be added more than once and is then called once
		// per entry.
		pendingListeners.add(Preconditions.checkNotNull(listener));
	}

	@Override
	public final boolean isAttached() {
		// True when a URI other than Uri.EMPTY is set, or when a non-empty asset path is set.
		return (this.uri.isPresent() && !ObjectHelper.equal(this.uri.get(), Uri.EMPTY)) 
				|| StringUtils.isNotEmpty(this.assetPath);
	}

	@Override
	public boolean addObserver(Observer<? super VideoControl> observer) {
		return this.observers.addObserver(observer);
	}

	@Override
	public final boolean isPlayRequested() {
		return this.targetState == STATE_PLAYING;
	}

	@Override
	public final void suspend() {
		logger.debug("suspend. {}", this);
		// Unlike stopPlayback, the target state is kept here.
		releasePlayer(false);
	}

	@Override
	public boolean canPause() {
		return this.canPause;
	}

	@Override
	public boolean canSeekBackward() {
		return this.canSeekBackward;
	}

	@Override
	public boolean canSeekForward() {
		return this.canSeekForward;
	}

	@Override
	public final void stopPlayback() {
		logger.debug("{} player: {}", this, this.mediaPlayer);
		
		// stop is only called on a prepared player; release follows in every case, and unlike
		// releasePlayer no reset is done first.
		for(MediaPlayer player : this.mediaPlayer.asSet()) {
			if(isPrepared()) {
				player.stop();
			}
			
			player.release();
		}

		this.wakeLockHelper.releaseLocks();
		this.mediaPlayer = Optional.absent();
		// Both states return to IDLE, so nothing restarts until start() is called again.
		setState(STATE_IDLE, STATE_IDLE);
	}

	@Override
	public final boolean isInPlaybackState() {
		return this.currentState == STATE_PAUSED;
	}

	@Override
	public final boolean isBuffering() {
		return !this.mediaPlayer.isPresent();
	}

	@Override
	public final boolean isFullScreen() {
		return getParent() != null;
	}

	@Override
	public int getAudioSessionId() {
		// If no player has run yet, a temporary MediaPlayer is created only to obtain a session id
		// and is released at once; openVideo then gives that id to the real player.
		if (this.audioSessionId == 0) {
			MediaPlayer player = new MediaPlayer();
			this.audioSessionId = player.getAudioSessionId();
			player.release();
		}
		
		return this.audioSessionId;
	}

	@Override
	public int getBufferPercentage() {
		// The stored percentage is reported only while a player exists.
		if(this.mediaPlayer.isPresent()) {
			return this.bufferPercent;
		}
		
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if(this.mediaPlayer.isPresent()) {
			// While not playing, a pending seek is reported instead of the player's position;
			// after seekTo(5000) during preparing this returns 5000.
			if((this.pendingSeek > 0) && !isPlaying()) {
				return this.pendingSeek;
			}
			
			// A player still preparing reports 0, because the player is only queried once
			// isPrepared holds.
			if(isPrepared()) {
				return this.mediaPlayer.get().getCurrentPosition();
			}
		}
		
		return 0;
	}

	@Override
	public int getCurrentState() {
		return this.currentState;
	}

	@Override
	public int getDuration() {
		// Reports 0 until the player is prepared.
		return this.mediaPlayer.isPresent() && isPrepared() ? this.mediaPlayer.get().getDuration() : 0;
	}

	@Override
	public int getTargetState() {
		return this.targetState;
	}

	@Override
	public Uri getUri() {
		return this.uri.or(Uri.EMPTY);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public final boolean isPrepared() {
		// True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED while a player exists.
		return this.mediaPlayer.isPresent() &&
				(this.currentState != STATE_ERROR) &&
				(this.currentState != STATE_IDLE) &&
				(this.currentState != STATE_PREPARING);
	}

	@Override
	public final void clearPreparedListeners() {
		this.pendingListeners.clear();
	}

	@Override
	public boolean isPlaying() {
		return isPrepared() && this.mediaPlayer.isPresent() && this.mediaPlayer.get().isPlaying();
	}

	@Override
	public void notifyObservers() {
		this.observers.notifyObservers();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// pause() sets the target to PAUSED, so a later surface or prepare event will not restart
		// playback on its own.
		pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key other than back, volume, mute, menu, call and end call toggles the controller;
		// the event is always passed to super whether or not the controller was toggled.
		boolean isUsefulCode = (keyCode != KeyEvent.KEYCODE_BACK) &&
													 (keyCode != KeyEvent.KEYCODE_VOLUME_UP) &&
													 (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) &&
													 (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE) &&
													 (keyCode != KeyEvent.KEYCODE_MENU) &&
													 (keyCode != KeyEvent.KEYCODE_CALL) &&
													 (keyCode != KeyEvent.KEYCODE_ENDCALL);

		if(isPrepared() && isUsefulCode && this.mediaController.isPresent()) {
			toggleMediaController();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		logger.debug("onMeasure({}, {}). {}", MeasureSpec.toString(widthMeasureSpec), MeasureSpec.toString(heightMeasureSpec), this);

		// getDefaultSize gives the spec size for AT_MOST and EXACTLY and the video size for
		// UNSPECIFIED; these values are used unchanged when the video size is unknown.
		int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
		int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
		
		if ((this.videoWidth > 0) && (this.videoHeight > 0)) {
			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			// With both sides fixed, the view keeps the given size and the picture is fitted by
			// the view's scale factors from scaleHelper.
			if ((widthSpecMode == MeasureSpec.EXACTLY) && (heightSpecMode == MeasureSpec.EXACTLY)) {
				// Exact width and height - apply scale computed from the view and video sizes
				Pair<Float, Float> scaleFactors = this.scaleHelper.computeScale(getContext(), width, height, this.videoWidth, this.videoHeight);
				setScaleX(scaleFactors.first);
				setScaleY(scaleFactors.second);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (widthSpecMode == MeasureSpec.EXACTLY) {
				// Exact width, adjust the height to match the video
				int adjustedHeight = widthSpecSize * this.videoHeight / this.videoWidth;

				// Maybe reduce height to fill in specified value.
				if((heightSpecMode == MeasureSpec.AT_MOST) && (adjustedHeight > heightSpecSize)) {
					adjustedHeight = heightSpecSize;
				}

				setMeasuredDimension(widthSpecSize, adjustedHeight);
			} else if (heightSpecMode == MeasureSpec.EXACTLY) {
				// exact height, adjust the width to match the video
				int adjustedWidth = heightSpecSize * this.videoWidth / this.videoHeight;
				if((widthSpecMode == MeasureSpec.AT_MOST) && (adjustedWidth > widthSpecSize)) {
					adjustedWidth = widthSpecSize;
				}
				setMeasuredDimension(adjustedWidth, heightSpecSize);
			} else {
				// neither width nor height are exact, fit the video size into the given limits

				int desiredWidth = this.videoWidth;
				int desiredHeight = this.videoHeight;

				// Height is fitted first and the width is scaled to it; for 1920x1080 in AT_MOST
				// 1000x800 this gives 1422x800, and then the width step below makes it 1000 and
				// recomputes the height from the original video size as 562.
				if((heightSpecMode == MeasureSpec.AT_MOST) && (desiredHeight > heightSpecSize)) {
					desiredWidth = desiredWidth * heightSpecSize / desiredHeight;
					desiredHeight = heightSpecSize;
				}

				if((widthSpecMode == MeasureSpec.AT_MOST) && (desiredWidth > widthSpecSize)) {
					desiredWidth = widthSpecSize;
					desiredHeight = this.videoHeight * widthSpecSize / this.videoWidth;
				}

				setMeasuredDimension(desiredWidth, desiredHeight);
			}
		} else {
			// We don't know the video size yet, so have no choice but to use the measure spec's
			// Middle ground would be to set size to 0x0, and hope that the video will be
			// prepared, and sizes known when onMeasure called the next time.
			setMeasuredDimension(width, height);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The controller is toggled only after prepare; returning false leaves the gesture
		// unclaimed, so the parent still gets it and further events of the same gesture do not
		// come back here.
		if(isPrepared() && this.mediaController.isPresent()) {
			toggleMediaController();
		}
		
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if(isPrepared() && this.mediaController.isPresent()) {
			toggleMediaController();
		}
		
		return false;
	}

	@Override
	public void pause() {
		logger.debug("pause. {}", this);
		
		// Without a prepared player only the target changes, which keeps onPrepared and the
		// surface listener from starting playback.
		if(!this.mediaPlayer.isPresent() || !isPrepared()) {
			setState(this.currentState, STATE_PAUSED);
			return;
		}

		MediaPlayer player = this.mediaPlayer.get();
		
			// Only a player that is actually playing is paused and moved to PAUSED; a prepared or
			// completed player keeps its current state and only its target becomes PAUSED.
			if (player.isPlaying()) {
				this.wakeLockHelper.releaseLocks();
				player.pause();
				setState(STATE_PAUSED, STATE_PAUSED);
			} else {
				setState(this.currentState, STATE_PAUSED);
			}
	}

	@Override
	public boolean removeObserver(Observer<? super VideoControl> observer) {
		return this.observers.removeObserver(observer);
	}

	@Override
	public void seekTo(int msec) {
		logger.debug("seek to {}. {}", msec, this);

		// The player is only moved when prepared, using the position returned by clampPosition;
		// otherwise the position just waits as a pending seek.
		if(this.mediaPlayer.isPresent() && isPrepared()) {
			int position = PlaybackPositions.clampPosition(this, msec);
			this.mediaPlayer.get().seekTo(position);
			logger.debug("current pos: {} ", getCurrentPosition());
		}
		
		// The unclamped msec is always stored, even after an immediate seek; after seekTo(3000)
		// while paused, getCurrentPosition reports 3000 and start() seeks there again before
		// clearing it.
		this.pendingSeek = msec;
		notifyObservers();
	}

	public void setMediaController(MediaController controller) {
		// The old controller is hidden before it is replaced; null removes the controller
		// altogether.
		if(this.mediaController.isPresent()) {
			this.mediaController.get().hide();
		}
		
		this.mediaController = Optional.fromNullable(controller);
		attachMediaController();
	}

	public void setOnBufferingUpdateListener(PlayerCallback listener) {
		// Null clears the callback; the buffering listener only looks the callback up and does not
		// call it.
		this.bufferingCallback = Optional.fromNullable(listener);
	}

	@Override
	public void setOnCompletionListener(CompletionListener listener) {
		this.completionCallback = Optional.fromNullable(listener);
	}

	@Override
	public void setOnErrorListener(ErrorListener listener) {
		this.errorCallback = Optional.fromNullable(listener);
	}

	@Override
	public void setOnInfoListener(InfoListener listener) {
		this.infoCallback = Optional.fromNullable(listener);
	}

	@Override
	public void setOnStateListener(StateListener listener) {
		logger.debug("set state listener, {}", listener);
		this.stateCallback = Optional.fromNullable(listener);
	}

	@Override
	public void setVideoAsset(String assetPath) {
		logger.debug("uri {} {}", this.uri, this);
		
		// The old player is released and the target reset, then the URI and headers are cleared
		// and the pending seek is dropped before the asset is opened.
		releasePlayer(true);
		this.uri = Optional.absent();
		this.assetPath = assetPath;
		this.headers = null;
		this.pendingSeek = 0;
		openVideo();

		// The layout is requested so onMeasure runs again with the new source.
		requestLayout();
		invalidate();
	}

	// Parses the path and passes the Uri to setVideoURI
	public void setVideoPath(String url, VideoSource.Type type) {
		// The path is parsed with Uri.parse and the type is passed through unchanged.
		setVideoURI(Uri.parse(url), type);
	}

	public void setVideoResource(int resid) {
		// A raw resource is turned into a URI and always played with the Direct type.
		setVideoURI(AndroidHelpers.getResourceUri(getContext(), resid), VideoSource.Type.Direct);
	}

	@Override
	public void setVideoURI(Uri uri, VideoSource.Type type) {
		// Without headers, setDataSource passes null to the player.
		setVideoURI(uri, type, null);
	}

	/**
	 * Sets video path, with optional headers for the request
	 * 
	 * @param uri - video URI
	 * @param type	- video type (not used by this player)
	 * @param requestHeaders - headers for the video request.
	 */
	@Override
	public void setVideoURI(Uri uri, VideoSource.Type type, ImmutableMap<String, String> requestHeaders) {
		logger.debug("uri {} {}", uri, this);

		// Same reset order as setVideoAsset: release with target reset, store the URI and headers,
		// drop the pending seek, then open.
		releasePlayer(true);
		// A null URI becomes absent, so unless an asset path is set, isAttached is false and
		// openVideo does nothing.
		this.uri = Optional.fromNullable(uri);
		this.headers = requestHeaders;
		this.pendingSeek = 0;
		openVideo();

		requestLayout();
		invalidate();
	}

	@Override
	public void start() {
		logger.debug("start. {}", this);

		// If the player is already playing, only the states are brought in line with it.
		if(this.mediaPlayer.isPresent() && this.mediaPlayer.get().isPlaying()) {
			setState(STATE_PLAYING, STATE_PLAYING);
		
		} else if(!this.mediaPlayer.isPresent() || !isPrepared()) {
			// Not prepared yet: only the target becomes PLAYING, and onPrepared or a surface size
			// change calls start() again later.
			setState(this.currentState, STATE_PLAYING);
		
		} else {
			MediaPlayer mediaPlayer = this.mediaPlayer.get();
			// Locks are taken before playback starts; setState releases them once the state leaves
			// PLAYING.
			this.wakeLockHelper.acquireLocks();
			mediaPlayer.start();
			
			// A completed video restarts from the beginning; otherwise a pending seek is applied
			// now.
			if (this.currentState == STATE_PLAYBACK_COMPLETED) {
				seekTo(0);
			} else if(this.pendingSeek != 0) {
				logger.debug("seek to position when start, current position: {}", this.pendingSeek);
				seekTo(this.pendingSeek);
				// seekTo stores its argument as the pending seek again, so it has to be cleared
				// after the call, not before.
				this.pendingSeek = 0;
			}
			
			setState(STATE_PLAYING, STATE_PLAYING);
		}
	}

	@Override
	public String toString() {
		return ObjectHelper.toStringHelper(this).add("attached", getParent() != null)
			.add("Current state", this.currentState)
			.add("Target state", this.targetState)
			.add("Surface",  this.surface.isPresent() ? "present" : "not created")
			.add("Surface width",  this.surfaceWidth)
			.add("Surface height", this.surfaceHeight)
			.add("Video width",    this.videoWidth)
			.add("Video height",   this.videoHeight)
			.add("Uri",            this.uri)
			.add("Asset",          this.assetPath)
			.add("Headers",        this.headers)
			.toString();
	}

	/**
	 * Tracks the texture's lifetime and size; the player is kept when the texture goes away and
	 * gets a new surface through openVideo when one returns.
	 */
	final class SurfaceListener implements SurfaceTextureListener {
		@Override
		public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			logger.debug("surface texture available. width: {}, height: {}. {}", width, height, TextureVideoView.this);
			// The texture is wrapped in a Surface for the player; openVideo then either builds the
			// player or hands this surface to the existing one.
			TextureVideoView.this.surface = Optional.of(new Surface(surface));
			TextureVideoView.this.surfaceWidth = width;
			TextureVideoView.this.surfaceHeight = height;
			openVideo();
		}

		@Override
		public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			logger.debug("surface texture size changed. width: {}, height: {}. {}", width, height, TextureVideoView.this);
			
			TextureVideoView.this.surfaceWidth = width;
			TextureVideoView.this.surfaceHeight = height;
			// Playback resumes here only for an existing player whose target is PLAYING and a
			// surface that now has a non-zero size, after reapplying any pending seek.
			boolean isValidState = TextureVideoView.this.mediaPlayer.isPresent() && (TextureVideoView.this.targetState == STATE_PLAYING);
			boolean hasValidSize = (TextureVideoView.this.surfaceWidth != 0) && (TextureVideoView.this.surfaceHeight != 0);
			if(isValidState && hasValidSize) {
				if(TextureVideoView.this.pendingSeek != 0) {
					seekTo(TextureVideoView.this.pendingSeek);
				}
				
				if(TextureVideoView.this.targetState == STATE_PLAYING) {
					start();
				}
			}
		}

		@Override
		public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			logger.debug("surface texture destroyed. {}", TextureVideoView.this);
			
			// after this method returns, the surface will no longer be valid.
			if(TextureVideoView.this.mediaPlayer.isPresent()) {
				// The player is detached first so it does not draw to a surface that is about to
				// be released; the player itself and its state are left alone.
				TextureVideoView.this.mediaPlayer.get().setSurface(null);
			}

			if(TextureVideoView.this.surface.isPresent()) {
				TextureVideoView.this.surface.get().release();
				TextureVideoView.this.surface = Optional.absent();
			}

			surface.release();

			if(TextureVideoView.this.mediaController.isPresent()) {
				TextureVideoView.this.mediaController.get().hide();
			}

			// Returning true tells the TextureView that nothing will render into this texture any
			// more.
			return true;
		}

		@Override
		public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	final class ErrorListenerImpl implements OnErrorListener {
		@Override
		public final boolean onError(MediaPlayer mp, int what, int extra) {
			logger.debug("Error: {}, {}. {}", what, extra, TextureVideoView.this);
			
			if(TextureVideoView.this.mediaController.isPresent()) {
				TextureVideoView.this.mediaController.get().hide();
			}
			
			setState(STATE_ERROR, STATE_ERROR);
			if(TextureVideoView.this.errorCallback.isPresent()) {
				TextureVideoView.this.errorCallback.get().onError(what, extra);
			}
			
			// Returning true marks the error as handled, so MediaPlayer does not call the
			// completion listener afterwards.
			return true;
		}
	}

	final class CompletionListenerImpl implements OnCompletionListener {
		@Override
		public final void onCompletion(MediaPlayer mp) {
			logger.debug("on completion {} {}", TextureVideoView.this, mp.isLooping() ? "is looping" : "");
			logger.debug("current pos: {}, duration: {}", getCurrentPosition(), getDuration());
			
			if(TextureVideoView.this.mediaController.isPresent()) {
				TextureVideoView.this.mediaController.get().hide();
			}
			
			// Both states become PLAYBACK_COMPLETED; a later start() sees this state and seeks
			// back to 0.
			setState(STATE_PLAYBACK_COMPLETED, STATE_PLAYBACK_COMPLETED);
			if(TextureVideoView.this.completionCallback.isPresent()) {
				TextureVideoView.this.completionCallback.get().onCompletion(TextureVideoView.this);
			}
		}
	}

	final class VideoSizeListener implements OnVideoSizeChangedListener {
		@Override
	    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Sizes are read from the player, not from the callback arguments; a 0 width or height
			// means no video frame size yet, and the update is then skipped.
			TextureVideoView.this.videoWidth = mp.getVideoWidth();
			TextureVideoView.this.videoHeight = mp.getVideoHeight();
			
			if((TextureVideoView.this.videoWidth != 0) && (TextureVideoView.this.videoHeight != 0)) {
				logger.debug("width {}, height {}, {}", width, height, TextureVideoView.this);
				SurfaceTexture surfaceTexture = getSurfaceTexture();
				
				if((surfaceTexture != null) && VersionUtils.isIcsMr1OrNewer()) {
					// The texture buffer is sized to the video resolution, and only on platforms
					// that have this call.
					surfaceTexture.setDefaultBufferSize(TextureVideoView.this.videoWidth, TextureVideoView.this.videoHeight);
				}
				
				// The layout is requested so onMeasure can apply the new aspect ratio.
				requestLayout();
			}
		}
	};

	final class BufferingListener implements OnBufferingUpdateListener {
		@Override
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Only changes are logged, but the value is stored every time for getBufferPercentage.
			if(percent != TextureVideoView.this.bufferPercent) {
				logger.debug("buffering update {}% {}", percent, TextureVideoView.this);
			}
			
			TextureVideoView.this.bufferPercent = percent;
			if(TextureVideoView.this.bufferingCallback.isPresent()) {
				TextureVideoView.this.bufferingCallback.get();
			}
		}
	}

	final class InfoListenerImpl implements OnInfoListener {
		@Override
		public final boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Each known code is only logged; every code, known or not, is then passed to the
			// client callback, and true is returned.
			switch(what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					logger.debug("buffering start. {}", TextureVideoView.this);
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					logger.debug("buffering end. {}", TextureVideoView.this);
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					logger.debug("media is not seekable. {}", TextureVideoView.this);
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					logger.debug("rendering start. {}", extra, TextureVideoView.this);
					break;
				case 703: // network bandwidth estimate, extra is in kbps
					logger.debug("estimated bandwidth {}kbs. {}", extra, TextureVideoView.this);
					break;
				default:
					logger.debug("{}, {}. {}", what, extra, TextureVideoView.this);
					break;
			}

			if(TextureVideoView.this.infoCallback.isPresent()) {
				TextureVideoView.this.infoCallback.get().onInfo(TextureVideoView.this, what, extra);
			}

			return true;
		}
	}

	final class PreparedListenerImpl implements OnPreparedListener {
		@Override
		public final void onPrepared(MediaPlayer mp) {
			logger.debug("prepared {}", TextureVideoView.this);
			// All three capability flags are set to true on every prepare, whatever the media is.
			TextureVideoView.this.canSeekForward = true;
			TextureVideoView.this.canPause = TextureVideoView.this.canSeekBackward = true;
			
			// take care of mediaController
			if(TextureVideoView.this.mediaController.isPresent()) {
				TextureVideoView.this.mediaController.get().setEnabled(true);
			}
			
			TextureVideoView.this.videoWidth = mp.getVideoWidth();
			TextureVideoView.this.videoHeight = mp.getVideoHeight();

			// pendingSeek may be changed by the seekTo() call
			int seekToPosition = TextureVideoView.this.pendingSeek;
			// The current state is still PREPARING here, so isPrepared is false and seekTo only
			// stores the position again and notifies observers; the player is moved there later by
			// start().
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}

			if ((TextureVideoView.this.videoWidth != 0) && (TextureVideoView.this.videoHeight != 0)) {
				SurfaceTexture surfaceTexture = getSurfaceTexture();
				if((surfaceTexture != null) && VersionUtils.isIcsMr1OrNewer()) {
					surfaceTexture.setDefaultBufferSize(TextureVideoView.this.videoWidth, TextureVideoView.this.videoHeight);
				}
			} else {
				logger.debug("video width/height is unknown when prepared");
			}

			// From here on isPrepared is true, and the target set by earlier calls decides below
			// whether playback starts.
			setState(STATE_PREPARED, TextureVideoView.this.targetState);

			// Invoke result listeners
			for(PreparedListener listener : TextureVideoView.this.pendingListeners) {
				listener.onPrepared(TextureVideoView.this);
			}

			// Surface size validation, after all listeners were called.
			boolean hasValidWidth = TextureVideoView.this.surfaceWidth  != 0;
			boolean hasValidHeight = TextureVideoView.this.surfaceHeight != 0;
			boolean validPlayback = hasValidWidth && hasValidHeight;

			// With no surface size yet, playback waits; onSurfaceTextureSizeChanged calls start()
			// once both sizes are non-zero and the target is PLAYING.
			if (validPlayback) {
				if (TextureVideoView.this.targetState == STATE_PLAYING) {
					start();
				}
				
				if(TextureVideoView.this.mediaController.isPresent()) {
					// show the media controls when we're paused into a video and make 'em stick.
					boolean showControllers = (TextureVideoView.this.targetState != STATE_PLAYING) && !isPlaying() &&
															      ((seekToPosition != 0) || (getCurrentPosition() > 0));
					if(showControllers) {
						TextureVideoView.this.mediaController.get().show(0);
					}else {
						TextureVideoView.this.mediaController.get().show();
					}
				}
			} else if (TextureVideoView.this.targetState == STATE_PLAYING) {
				logger.debug("playing is not started, surface is not available yet");
			}
		}
	}
}
