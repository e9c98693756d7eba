/*
 * Runs full-screen movie playback: once a client session exists it creates a MoviePresenter for
 * the current movieId and binds the seek, control and navigation views to the presenter's wrapped
 * player. It fills the detail views when the presenter's movieLoader future completes. The seek,
 * control and action bar views fade in and out together through animateControls, and a
 * three-second main-thread task hides them while the video plays. In landscape, system UI
 * visibility changes bring the controls back. Bar padding and the fullscreen window flag are
 * recomputed on configuration change and resume, media keys go through the presenter's key
 * handler, and audio focus is held from onStart to onStop.
 */
package com.ralvera.android.ui.movie.activity;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.FutureCallback;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.ClickablePanel;
import com.ralvera.GeneralUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.Movie;
import com.ralvera.MovieDownloader;
import com.ralvera.MovieKeyHandler;
import com.ralvera.MoviePlayer;
import com.ralvera.MoviePresenter;
import com.ralvera.OptionalUtils;
import com.ralvera.PostedTimeFormatter;
import com.ralvera.StringUtils2;
import com.ralvera.SystemBars;
import com.ralvera.UnixTime;
import com.ralvera.UserAccount;
import com.ralvera.ViewUtils;
import com.ralvera.WeakCallbacks;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.movie.view.BuyPremiumOverlayView;
import com.ralvera.android.ui.movie.view.MediaActionBarView;
import com.ralvera.android.ui.movie.view.MediaControlView;
import com.ralvera.android.ui.movie.view.MediaNavigationView;
import com.ralvera.android.ui.movie.view.MediaSeekView;
import com.ralvera.android.ui.movie.view.TagsView;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.android.ui.util.view.spinner.WiperSpinnerView;
import com.ralvera.core.struct.TVideoPersonalInfo;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity passes itself to the presenter three times (context, player and panel), so
 * presenter callbacks land on the MoviePlayer and ClickablePanel methods below.
 */
@SuppressLint("Registered")
public class MovieActivity extends WiperActivity implements MoviePlayer, ClickablePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(MovieActivity.class);

	/**
	 * Read from the application instance when the class is initialized, so WiperApplication must
	 * already exist by then.
	 */
	private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
	private static final PostedTimeFormatter dateFormatter = new PostedTimeFormatter();

	protected RatingBar ratingBar;
	protected ImageButton likeButton;
    protected ImageButton dislikeButton;
    protected ImageButton watchListButton;
    protected ImageButton favoriteButton;
    protected Button likeTextButton;
    protected Button dislikeTextButton;
    protected Button favoriteTextButton;
    protected Button watchListTextButton;

    protected MediaSeekView seekView;
	protected WiperSpinnerView spinnerView;
	protected MediaControlView controlView;
	protected MediaActionBarView actionBarView;
	protected MediaNavigationView navigationView;

	/**
	 * Replaced in setupPresenter whenever its movieId differs from this activity's movieId; each
	 * instance is registered as a callback handler and removed before it is dropped.
	 */
	MoviePresenter presenter;

    /**
     * Compared with presenter.movieId to decide whether the existing presenter can be kept.
     */
    protected long movieId;
	/**
	 * When set, the next setupPresenter seeks the player to 0, resets the start position and
	 * clears the flag.
	 */
	protected boolean restartPending;

	protected BuyPremiumOverlayView premiumOverlayView;
    protected View bottomPanel;
    protected View overlayPanel;
    protected FrameLayout topContainer;
    protected WiperAvatarView avatarView;
    protected TextView dateView;
    protected TextView ownerNameView;
    protected TextView titleView;
	protected TagsView tagsView;
	protected TextView infoView;
    protected TextView descriptionView;

    private final View.OnSystemUiVisibilityChangeListener systemUiListener = new SystemUiListener();
    private final ControlsAnimatorListener animatorListener = new ControlsAnimatorListener();
    /**
     * Starts true, so the first animateControls(true, ...) does nothing; animateControls only acts
     * when the requested state differs from this value.
     */
    boolean controlsVisible = true;

    /**
     * Holds the most recently scheduled hide; it stays absent until the first schedule, and
     * cancelling leaves the cancelled future in place.
     */
    private Optional<ScheduledFuture<?>> hideTask = Optional.absent();




    /**
     * Acts only in landscape and only when the hide-navigation bit is clear. Controls are shown
     * only when no flag is set at all: for example, visibility equal to SYSTEM_UI_FLAG_FULLSCREEN
     * alone gives navigationShown true and userVisible false, so the controls are hidden. A new
     * hide is scheduled in both cases.
     */
    final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public final void onSystemUiVisibilityChange(int visibility) {
            final boolean navigationShown = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
            if (AndroidHelpers.isLandscape(MovieActivity.this) && navigationShown) {
                final boolean userVisible = visibility == 0;
                showControls(userVisible);
                scheduleHideControls();
            }
        }
    }

	/**
	 * One shared instance whose visible field animateControls sets before each start. A fade-in
	 * makes the overlays visible at its start so the fade can be seen, and a fade-out makes them
	 * gone only at its end.
	 */
	final class ControlsAnimatorListener extends AnimatorListenerAdapter {
		boolean visible;

        @Override
		public final void onAnimationStart(Animator animation) {
			if (this.visible) {
				setOverlaysVisible(true);
			}
		}

        @Override
		public final void onAnimationEnd(Animator animation) {
			if (!this.visible) {
				setOverlaysVisible(false);
			}
		}

	}

	/**
	 * Called from onCreate with the saved state and from onNewIntent with null. A presenter for
	 * the same movie is kept rather than rebuilt.
	 */
	private void setupPresenter(Bundle savedState) {
        // Without a session ensureSession starts the sign-in screen.
        WiperClient storageSession = WiperApplication.getInstance().ensureSession(this);
        // Returning here leaves the presenter as it was, since no presenter can be built without a
        // session.
        if (storageSession == null) {

            this.finishWithResult(Activity.RESULT_CANCELED, null);
            return;
        }

		if (this.presenter == null) {
			createPresenter(savedState, storageSession);
		} else if (this.presenter.movieId != this.movieId) {
			// The old presenter gets onToggle(true) and is unregistered before its replacement is
			// registered, so only one presenter receives callbacks.
			this.presenter.onToggle(true);
			this.removeCallbackHandler(this.presenter);

			createPresenter(savedState, storageSession);
		}

		if (this.restartPending) {
			this.restartPending = false;
			this.presenter.getWrappedPlayer().seekTo(0);
			this.presenter.resetStartPosition();
		}

        // The listener is set again on each call; the black status bar color applies only on API
        // 21 and up.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.black));
        }
    }

	private void createPresenter(Bundle savedState, WiperClient storageSession) {
		this.presenter = new MoviePresenter(this, storageSession, this.movieId, this, this, savedState);
		this.addCallbackHandler(this.presenter);
	}

    /**
     * Does nothing when the controls are already in the requested state. Otherwise it fades the
     * seek, control and action bar views together over the movie_controls_animation_time resource;
     * for example, nowVisible false animates alpha from 1 to 0. When setFullscreen is true, the
     * window flag and the bottom panel follow the new state too.
     */
    private void animateControls(final boolean nowVisible, final boolean setFullscreen) {
        if (controlsVisible != nowVisible) {
            controlsVisible = nowVisible;
            float before, after;
            before = nowVisible ? 0f : 1f;
            after = nowVisible ? 1f : 0f;

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(this.animatorListener);
            animatorSet.setDuration(getResources().getInteger(R.integer.movie_controls_animation_time));
            this.animatorListener.visible = nowVisible;


            Animator seekBar = ObjectAnimator.ofFloat(seekView, View.ALPHA, before, after);
            Animator controls = ObjectAnimator.ofFloat(controlView, View.ALPHA, before, after);
            Animator actionBar = ObjectAnimator.ofFloat(actionBarView, View.ALPHA, before, after);
            animatorSet.playTogether(seekBar, controls, actionBar);
            animatorSet.start();

            if (setFullscreen) {
                setFullscreen(nowVisible);
                setBottomPanelVisible(nowVisible);
            }
        }
    }

	private static String formatDuration(Movie video) {
		// A null video or an absent duration both give 0; seconds become milliseconds, so 95 s is
		// passed as 95000.
		int durationSec = video == null ? 0 : video.getDuration().or(0);
		return UiUtils.formatDuration(durationSec * 1000);
	}

	/**
	 * Shows the premium overlay wired to the given listener and hides the action bar menu; hide()
	 * reverses both. Each view is skipped while it is null.
	 */
	@Override
	public final void setOnClickListener(View.OnClickListener listener) {
		if (this.premiumOverlayView != null) {
            trackEvent(AnalyticsEvents.TRIGGERED_SUBSCRIPTION_FILM_OVERLAY);
			this.premiumOverlayView.show(listener);
		}
		if (this.actionBarView != null) {
			this.actionBarView.setMenuVisible(false);
		}
	}

	@Override
	public final void setMovie(Movie video) {
		// A null movie leaves every view unchanged.
		if (video != null) {
			UserAccount owner = video.getOwner();
			this.ownerNameView.setText(owner == null ? "" : owner.getName());
			this.dateView.setText(dateFormatter.format(UnixTime.ofMillis(video.getCreated().millis)));
			Drawable defaultAvatar = AvatarDrawableFactory.createAvatar(this.ownerNameView.getText(), this.avatarView);
			imageLoader.load(this.avatarView, Optional.<Uri>absent(), Optional.fromNullable(owner == null ? null : owner.getAvatarID()), defaultAvatar);
			this.titleView.setText(video.getTitle());
			this.actionBarView.setTitle(video.getTitle());
			// The star count scales the user rating: with 5 stars a rating of 0.8 shows 4.0 stars.
			this.ratingBar.setRating((float)(ratingBar.getNumStars() * video.getUserRating()));
            // A blank locale leaves the language slot empty; otherwise the language code becomes a
            // display name in the device locale, for example "fr" as "French" on an English
            // device.
            if (StringUtils2.isBlank(video.getLocale())) {
                this.infoView.setText(getString(R.string.movie_info_two, formatDuration(video), ""));
            } else {
                Locale videoLocale = new Locale(video.getLocale());
                this.infoView.setText(getString(R.string.movie_info_two, formatDuration(video), videoLocale.getDisplayLanguage()));
            }
            TagsView tagsView = this.tagsView;
            tagsView.setText(TagsView.formatTags(tagsView.getContext(), video));

			this.descriptionView.setText(video.getDescription());

            boolean watchListed;
            watchListTextButton.setSelected(presenter.isDownloaded());

            TVideoPersonalInfo personalInfo = video.getVideo().getPersonalInfo();
            // Without personal info, the like and dislike buttons keep their previous selection.
            if (personalInfo != null) {
                likeButton.setSelected(personalInfo.isLiked());
                likeTextButton.setSelected(personalInfo.isLiked());
                dislikeButton.setSelected(personalInfo.isDisliked());
                dislikeTextButton.setSelected(personalInfo.isDisliked());
            }
            MoviePresenter moviePresenter = presenter;
            // The watch-list buttons reflect whether the download store has an entry for the
            // presenter's movie id.
            watchListed = moviePresenter.movieManager.downloadStore.getByMovieId(moviePresenter.movieId).isPresent();
            watchListButton.setSelected(watchListed);
            watchListTextButton.setSelected(watchListed);

            MoviePresenter currentPresenter = presenter;
            // Favorite is false when the presenter has no movie yet; otherwise it is the movie's
            // watch-list membership.
            boolean favorite = currentPresenter.movie.isPresent()
                    && currentPresenter.movieManager.watchListSupplier.get().isInWatchList(currentPresenter.movie.get());
            favoriteTextButton.setSelected(favorite);
            favoriteButton.setSelected(favorite);
		}
	}

	/**
	 * Cases: playing or an error hides the controls, and playing without an error also keeps the
	 * action bar visible. A finished video with neither shows the controls, and otherwise a hide
	 * is scheduled. The spinner is visible only when playing without an error.
	 */
	public final void updatePlaybackState(boolean playing, boolean finished, boolean hasError) {
		ViewUtils.setVisibleOrGone(this.spinnerView, playing && !hasError);
		if (hasError || playing) {
			showControls(false);

			if (!hasError) {
				ViewUtils.setVisibleOrGone(this.actionBarView, true);
			}
		} else {
			if (finished) {
				showControls(true);
			} else {
				this.scheduleHideControls();
			}
		}
	}

	/**
	 * Shows or hides the playback controls (animated or at once) and the loading spinner.
	 */
	public final void updateControls(boolean controls, boolean animated, boolean progress) {
		ViewUtils.setVisibleOrGone(this.spinnerView, progress);
		if (animated) {
			this.animateControls(controls, true);
		} else {
			// Sets visibility directly without updating controlsVisible, so a later
			// animateControls still compares against the old value.
			setOverlaysVisible(controls);
		}
	}

	/**
	 * The main video has rendered its first frame: the loading spinner goes away.
	 */
	public final void onPlaybackStarted() {
		ViewUtils.setVisibleOrGone(this.spinnerView, false);
	}

	final void showControls(boolean visible) {
        LOGGER.debug("show = {}", visible);
		// Always passes setFullscreen true, so the window flag and the bottom panel change along
		// with the fade.
		this.animateControls(visible, true);
	}

	public final void setOverlaysVisible(boolean visible) {
		// While the spinner is shown, the overlays keep whatever visibility they had.
		if (!this.spinnerView.isShown()) {
			ViewUtils.setVisibleOrGone(this.seekView, visible);
			ViewUtils.setVisibleOrGone(this.controlView, visible);
			ViewUtils.setVisibleOrGone(this.actionBarView, visible);
		}
	}


	/**
	 * Needs a presenter, since the views take its wrapped player. The movie callback holds the
	 * activity weakly, so a pending movieLoader does not keep a destroyed activity alive. On
	 * success the details are filled in; on failure the activity finishes with RESULT_CANCELED.
	 */
	protected final void bindPlaybackControls() {
		Optional playbackControls = Optional.of(this);

		this.navigationView.setPlaybackControls(playbackControls);
		this.controlView.setMediaPlayer(this.presenter.getWrappedPlayer());
		this.controlView.setPlaybackControls(playbackControls);
		this.seekView.setMediaPlayer(this.presenter.getWrappedPlayer());
		this.seekView.setPlaybackControls(playbackControls);

        updateLayoutPadding();

		FutureCallback callback = WeakCallbacks.weakCallback(this, new BindMovieCallback());
		Futures.addCallback(this.presenter.movieLoader, callback, WiperApplication.getInstance().getExecutor());
	}

	protected final void likeMovie() {
		trackEvent(AnalyticsEvents.LIKED_VIDEO);
		// The navigation view is hidden before the impression is sent to the presenter.
		this.navigationView.setVisibilityAnimated(false);
		this.presenter.updateImpression(TVideoPersonalInfo.Impression.like);
	}

    protected final void dislikeMovie() {
        trackEvent(AnalyticsEvents.DISLIKED_VIDEO);
        this.navigationView.setVisibilityAnimated(false);
		this.presenter.updateImpression(TVideoPersonalInfo.Impression.dislike);
	}

	/**
	 * The loop runs at most once and does nothing without a movie. Analytics are sent only while
	 * the presenter's activity reference is alive. A listed movie that is downloaded gets a
	 * removal dialog; a listed movie that is not downloaded is unwatched right away; an unlisted
	 * movie is watched. Observers are notified after every branch, including right after the
	 * dialog is shown.
	 */
	protected final void toggleWatchList() {
		MoviePresenter moviePresenter = this.presenter;
		for (Movie movie : moviePresenter.movie.asSet()) {
			boolean inWatchList = moviePresenter.movieManager.watchListSupplier.get().isInWatchList(movie);
			MovieActivity activity = moviePresenter.activityRef.get();
			if (activity != null) {
				if (!inWatchList) {
					activity.trackEvent(AnalyticsEvents.ADDED_VIDEO_TO_LIST);
				} else {
					activity.trackEvent(AnalyticsEvents.REMOVED_VIDEO_FROM_LIST);
				}
			}
			if (inWatchList) {
				if (moviePresenter.isDownloaded()) {
					MoviePresenter.showRemoveDialog(this, moviePresenter.new RemoveMovieClickListener(true));
				} else {
					moviePresenter.movieManager.unwatchMovie(movie.getID().longValue());
					UiUtils.showToast(R.string.movie_watch_list_remove_toast, Toast.LENGTH_SHORT);
				}
			} else {
				moviePresenter.movieManager.watchMovie(movie.getID().longValue());
				UiUtils.showToast(R.string.movie_watch_list_add_toast, Toast.LENGTH_SHORT);
			}
			moviePresenter.movieManager.movieStore.notifyObservers();
		}
		this.navigationView.setVisibilityAnimated(false);
	}

	/**
	 * Runs once if the presenter's activity is still alive. A downloaded movie gets the removal
	 * dialog. A free movie, or any movie for a subscriber, is added to the watch list if missing
	 * and its download started. Anything else prompts for a subscription when isPremiumLocked
	 * holds; for example, a premium movie for a non-subscriber takes that last path.
	 */
	protected final void purchaseMovie() {
		MoviePresenter moviePresenter = this.presenter;
		for (Context context : OptionalUtils.fromReference(moviePresenter.activityRef).asSet()) {
			if (moviePresenter.isDownloaded()) {
				MoviePresenter.showRemoveDialog(context, moviePresenter.new RemoveMovieClickListener(false));
				continue;
			}
			// free movies, or any movie for premium users, can be downloaded right away
			if (moviePresenter.movie.isPresent()
					&& (!moviePresenter.movie.get().isPremium() || moviePresenter.isSubscribed())) {
				MovieActivity activity = moviePresenter.activityRef.get();
				if (activity != null) {
					for (Movie movie : moviePresenter.movie.asSet()) {
						if (!moviePresenter.movieManager.watchListSupplier.get().isInWatchList(movie)) {
							moviePresenter.movieManager.watchMovie(movie.getID().longValue());
						}
						activity.trackEvent(AnalyticsEvents.DOWNLOADED_VIDEO);
						MovieDownloader.start(activity, moviePresenter.movieManager, movie);
						moviePresenter.movieManager.movieStore.notifyObservers();
					}
				}
				// The continue skips the subscription check once a download path has been taken.
				continue;
			}
			if (moviePresenter.movie.isPresent() && MoviePresenter.isPremiumLocked(moviePresenter, moviePresenter.movie.get())) {
				moviePresenter.promptSubscription();
			}
		}
		this.navigationView.setVisibilityAnimated(false);
	}

	protected final void showReportDialog() {
		this.navigationView.setVisibilityAnimated(false);

		// The dialog is built only if the presenter's activity still exists; -1 means no cause
		// starts selected.
		for (Context context : OptionalUtils.fromReference(this.presenter.activityRef).asSet()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.movie_report_title)
					.setSingleChoiceItems(R.array.movie_report_causes, -1, null)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.movie_report_submit, null).show();
		}
	}

	protected final void revealNavigation() {
		// Fades the controls without touching the fullscreen flag or the bottom panel, then shows
		// the navigation view.
		this.animateControls(false, false);
		this.navigationView.setVisibilityAnimated(true);
	}

	protected final void loadMovie() {
		WeakCallbacks.OptionalResultCallback callback = new PlaybackCallback();
		// When movieLoader completes, PlaybackCallback runs on the main thread and opens the share
		// flow for the movie while the activity is still alive.
		Futures.addCallback(this.presenter.movieLoader, WeakCallbacks.weakCallback(this, callback), MainThreadExecutor.getInstance());
	}

	/** Hide controls after some time */
	@Override
	public final void scheduleHideControls() {
        LOGGER.debug("hiding...");
		cancelHideControls();
		this.hideTask = Optional.<ScheduledFuture<?>>of(MainThreadExecutor.getInstance().schedule(new HideControlsTask(this), 3, TimeUnit.SECONDS));
	}

	@Override
	public final void showControlsAndScheduleHide() {
		// The hide is scheduled before the controls are shown, so they fade out three seconds
		// later unless the hide is cancelled or rescheduled.
		this.scheduleHideControls();
		this.showControls(true);
	}

	@Override
	public final void cancelHideControls() {
		// Absent future: nothing to cancel; cancel(true) may interrupt a task already running.
		for (ScheduledFuture<?> future : this.hideTask.asSet()) {
			future.cancel(true);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes alter which bar sizes apply, so padding is recomputed.
        updateLayoutPadding();
    }

    // activity lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the presenter exists, or finishing has begun, before the
		// base activity's setup.
		this.setupPresenter(savedInstanceState);

		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the music stream during playback.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getSupportActionBar().hide();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.removeCallbackHandler(this.presenter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeated key events, an unfinished intro or a dead activity reference all make media
		// keys consumed without any action.
		MovieKeyHandler keyHandler = this.presenter.keyHandler;
		boolean handled;
		if (event.getRepeatCount() > 0) {
			handled = MovieKeyHandler.isMediaKey(keyCode);
		} else if (!keyHandler.presenter.isIntroFinished()) {
			MovieKeyHandler.log.debug("intro is not finished yet");
			handled = MovieKeyHandler.isMediaKey(keyCode);
		} else if (keyHandler.activityRef.get() == null) {
			handled = MovieKeyHandler.isMediaKey(keyCode);
		} else {
			MovieKeyHandler.log.debug("handle key code {}", keyCode);
			switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// Play/pause starts only when the player is idle and ready; in every other
					// case it calls pause, including an idle player that is not ready.
					if (!keyHandler.presenter.getWrappedPlayer().isPlaying() && keyHandler.presenter.isPlayerReady()) {
						keyHandler.presenter.getWrappedPlayer().start();
					} else {
						keyHandler.presenter.getWrappedPlayer().pause();
					}
					handled = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
				// Next and previous are consumed with no action.
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					handled = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (!keyHandler.presenter.getWrappedPlayer().isPlaying() && keyHandler.presenter.isPlayerReady()) {
						keyHandler.presenter.getWrappedPlayer().start();
					}
					handled = true;
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (keyHandler.presenter.getWrappedPlayer().isPlaying()) {
						keyHandler.presenter.getWrappedPlayer().pause();
					}
					handled = true;
					break;
				default:
					handled = false;
					break;
			}
		}
		// Keys not handled here fall through to the base activity.
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Media key releases are consumed so the base activity never sees a lone key-up.
		if (MovieKeyHandler.isMediaKey(keyCode)) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		// Null saved state: the presenter is rebuilt only if the movie id changed, and controls
		// are then bound again.
		this.setupPresenter(null);
		this.bindPlaybackControls();
	}

	@Override
	protected void onResume() {
        updateLayoutPadding();
		super.onResume();
		// Brings the seek bar up to date with the current player position.
		this.seekView.handleUpdate(this.presenter.getWrappedPlayer());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MoviePresenter moviePresenter = this.presenter;
		// Skipped when the presenter's activity is gone. A resumed activity saves "paused" as the
		// player not playing and a deadline of now plus 180000 ms (three minutes). Otherwise the
		// presenter's stored values are saved as they are.
		for (MovieActivity activity : OptionalUtils.fromReference(moviePresenter.activityRef).asSet()) {
			boolean hasPaused;
			if (activity.resumed) {
				hasPaused = !moviePresenter.player.isPlaying();
			} else {
				hasPaused = moviePresenter.videoPaused;
			}
			long resumableTime;
			if (activity.resumed) {
				resumableTime = System.currentTimeMillis() + 180000L;
			} else {
				resumableTime = moviePresenter.resumeDeadline;
			}
			outState.putBoolean(MoviePresenter.PAUSED_KEY, hasPaused);
			outState.putLong(MoviePresenter.RESUMABLE_TIMEOUT_KEY, resumableTime);
			MoviePresenter.logger.debug("hasPaused = {}, resumeableTime = {}", hasPaused, resumableTime);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		((AudioManager)getSystemService(Context.AUDIO_SERVICE))
				.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		super.onStart();
	}

    @Override
	protected void onStop() {
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
		super.onStop();
	}

	@Override
	public final void hide() {
		if (this.premiumOverlayView != null) {
			this.premiumOverlayView.hide();
		}
        if (actionBarView != null) {
            actionBarView.setMenuVisible(true);
        }
	}

	@Override
	public final boolean isShowing() {
		return this.premiumOverlayView != null && this.premiumOverlayView.isShowing();
	}

	// callbacks
	static final class PlaybackCallback implements WeakCallbacks.OptionalResultCallback {
        @Override
		public final void onSuccess(Optional ref, Object result) {
			Movie video = (Movie) result;
			for (MovieActivity activity : (Set<MovieActivity>) ref.asSet()) {
				activity.trackEvent(AnalyticsEvents.sharedVideo());
				UiUtils.shareMovie(activity, video);
			}
		}

        @Override
		public final void onFailure(Optional ref, Throwable throwable) {
			LOGGER.error("Movie not found. {}", throwable);
		}
	}

	/**
	 * Opens the owner's profile; a movie without an owner navigates nowhere.
	 */
	static final class OwnerCallback implements WeakCallbacks.OptionalResultCallback {
		@Override
		public final void onSuccess(Optional ref, Object result) {
			Movie video = (Movie) result;
			for (MovieActivity activity : (Set<MovieActivity>) ref.asSet()) {
				UserAccount owner = video.getOwner();
				if (owner != null) {
					activity.navigator.navigateToProfile(owner);
				}
			}
		}
        @Override
		public final void onFailure(Optional ref, Throwable cause) {
			LOGGER.error("Movie not found. {}", GeneralUtils.describeThrowable(cause));
		}

	}

	/**
	 * The callback that bindPlaybackControls attaches to movieLoader. A failed load ends the
	 * activity with RESULT_CANCELED.
	 */
	static final class BindMovieCallback implements WeakCallbacks.OptionalResultCallback {
        @Override
		public final void onSuccess(Optional ref, Object result) {
			Movie movie = (Movie) result;
			for (MovieActivity activity : (Set<MovieActivity>) ref.asSet()) {
				activity.setMovie(movie);
			}
		}

        @Override
		public final void onFailure(Optional ref, Throwable exception) {
			LOGGER.error("Movie not found. {}", exception);

			for (MovieActivity activity : (Set<MovieActivity>) ref.asSet()) {
				activity.finishWithResult(Activity.RESULT_CANCELED, null);
			}
		}
	}

	/**
	 * Weakly held, so a pending hide does not keep the activity alive. With showIfHidden false, as
	 * the constructor sets it, run hides the controls only if the player is still playing when it
	 * fires.
	 */
	static final class HideControlsTask implements Runnable {
		private final WeakReference<MovieActivity> activityRef;
		private final boolean showIfHidden;

		public HideControlsTask(MovieActivity activity) {
			this.activityRef = new WeakReference<>(activity);
			this.showIfHidden = false;
		}

        @Override
		public final void run() {
			for (MovieActivity activity : OptionalUtils.fromReference(this.activityRef).asSet()) {
				if (this.showIfHidden && !activity.navigationView.isShown()) {
					activity.showControls(true);
				} else if (activity.presenter.getWrappedPlayer().isPlaying()) {
					activity.showControls(false);
				}
			}
		}
	}
    public final FrameLayout getTopContainer() {
        return topContainer;
    }

    /**
     * Portrait: the top container is padded by the status bar height and the bottom panel by the
     * navigation bar height when there is one, and the overlay panel is visible. Landscape with a
     * side navigation bar: the seek and action bar views get right padding equal to the bar width.
     * Landscape with a bottom bar: the seek view gets bottom padding equal to the bar height. The
     * action bar's top padding is the status bar height only in landscape. In landscape, hidden
     * controls set FLAG_FULLSCREEN.
     */
    private void updateLayoutPadding() {
        final boolean portrait = !AndroidHelpers.isLandscape(this);
        final boolean clearStatusBar = portrait || controlsVisible;
        final boolean hasNavBar = SystemBars.hasNavigationBar(this);
        final boolean bottomPaddingNav = portrait && hasNavBar;
        final boolean landscapeNavBar = !portrait && hasNavBar;
        final boolean hasBottomNavBar = SystemBars.hasNavigationBarAtBottom(this);
        final boolean sidePaddingNav = landscapeNavBar && !hasBottomNavBar;
        final boolean landscapeBottomNavBar = landscapeNavBar && hasBottomNavBar;
        int landscapeNavBarWidth = SystemBars.getNavigationBarWidth(this);
        final int statusBarHeight = SystemBars.getStatusBarHeight(this);

        if (!sidePaddingNav) {
            // The width applies only when the navigation bar sits at the side in landscape.
            landscapeNavBarWidth = 0;
        }
        final int seekViewPaddingBottom = landscapeBottomNavBar ? SystemBars.getNavigationBarHeight(this) : 0;

        seekView.setPadding(0, 0, landscapeNavBarWidth, seekViewPaddingBottom);
        topContainer.setPadding(0, portrait ? statusBarHeight : 0, 0, 0);
        actionBarView.setPadding(0, portrait ? 0 : statusBarHeight, landscapeNavBarWidth, 0);
        bottomPanel.setPadding(0, 0, 0, bottomPaddingNav ? SystemBars.getNavigationBarHeight(this) : 0);

        ViewUtils.setVisibleOrGone(overlayPanel, portrait);
        setFullscreen(clearStatusBar);
        setBottomPanelVisible(clearStatusBar);
    }

    /**
     * Only landscape with hidden controls calls setImmersiveMode; every other case calls
     * SystemBars.setFullscreen on the bottom panel.
     */
    private void setBottomPanelVisible(boolean visible) {
        if (AndroidHelpers.isLandscape(this) && !visible) {
            SystemBars.setImmersiveMode(bottomPanel, false);
        } else {
            SystemBars.setFullscreen(bottomPanel);
        }
    }

    /**
     * FLAG_FULLSCREEN is set only in landscape with hidden controls; portrait always clears it.
     */
    private void setFullscreen(boolean visible) {
        if (AndroidHelpers.isLandscape(this) && !visible) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
