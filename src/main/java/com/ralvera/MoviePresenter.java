/*
 * Drives playback of one movie on a MovieActivity. The constructor starts loading the movie, and
 * MovieSetter stores it together with its restored position and preview URI. startPlayback chains
 * that load into a resolved MediaItem for MovieTaskHandler, while a separate intro player plays an
 * asset clip. PreparedListener, CompletionListener and MovieTaskHandler all lead to
 * startMainVideo, which starts the main player only once the intro has finished and the activity
 * is resumed. recordProgress reports watched segments through movieManager and reruns every 30
 * seconds. Premium movies without a subscription play a preview and prompt for one. Listeners and
 * posted tasks hold the presenter weakly.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.ralvera.utils.observers.Observer;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.ExoPlayerTextureVideoView;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.TextureVideoView;
import com.ralvera.android.app.wipermedia.video.MovieMediaItem;
import com.ralvera.android.ui.movie.activity.MovieActivity;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;
import com.ralvera.android.utils.ErrorCodeException;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TVideoPersonalInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;

import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.OptionalUtils.flatMapOptional;
import static com.ralvera.OptionalUtils.flatten;
import static com.ralvera.OptionalUtils.fromReference;
import static com.ralvera.OptionalUtils.ofType;
import static com.ralvera.OptionalUtils.zipOptionals;

public class MoviePresenter extends ActivityCallbackHandler {
    /**
     * Bundle keys that the constructor reads to restore videoPaused and resumeDeadline when a
     * saved state is passed in.
     */
    public static final String PAUSED_KEY = MoviePresenter.class.getName() + "-has-paused";
    public static final String RESUMABLE_TIMEOUT_KEY = MoviePresenter.class.getName() + "-resumeable-timeout";
    /**
     * Shared by every presenter. The class has no instance state, and startPlayback wraps it in a
     * weak callback bound to the presenter that started the load.
     */
    private static final MovieTaskHandler playbackHandler = new MovieTaskHandler();
    /**
     * Used by MovieTaskHandler.onSuccess, through flatMapOptional, to reach the presenter's movie
     * once the presenter has been pulled out of its weak reference.
     */
    private static final Function<MoviePresenter,Optional<Movie>> movieGetter = new Function<MoviePresenter,Optional<Movie>>() {
        @Override public Optional<Movie> apply(MoviePresenter input) {
            return input.movie;
        }
    };

    public static final Logger logger = Loggers.getLogger(MoviePresenter.class, Markers.player);

    public final long movieId;
    private final WiperClient appComponent;
    public final MovieManager movieManager;
    public final MoviePlayer playbackControls;
    private final ClickablePanel resumeController;
    public final WeakReference<MovieActivity> activityRef;
    public final MovieKeyHandler keyHandler;
    /**
     * The raw main player. The constructor installs the state, info and prepared listeners on it,
     * and getWrappedPlayer layers the wrappers around it for outside callers.
     */
    public final ExtendedVideoPlayer player;
    /**
     * Applied by loadMovie to every loaded movie, so the presenter's fields are updated before any
     * later transform of movieLoader runs.
     */
    private final Function<Movie,Movie> movieSetter;

    /* pausing state */
    public boolean videoPaused; // has video been paused
    private boolean introPlaying; // whether the intro video is currently playing
    /**
     * Start in milliseconds of the segment not yet reported. recordProgress moves it forward to
     * the current position, and seeks and resets overwrite it.
     */
    private long startPosition; // where to play from
    /**
     * Sum of reported segment lengths. onVisibilityChanged turns it into a whole number of minutes
     * for tracking.
     */
    private long watchedDuration; // total watched duration in msec
    private boolean renderingStarted; // whether the main video has started rendering
    /**
     * Set to three minutes after each visibility change. isResumeExpired compares it with the
     * clock, and it stays 0 on a fresh presenter without saved state, so the first clause of that
     * check holds until a pause sets it.
     */
    public long resumeDeadline; // the point of time after which resuming will not be possible
    /**
     * True while the preview URI, not the full movie, is loaded. It stops recordProgress from
     * resetting the position near or at the end.
     */
    private boolean playingPreview;
    /**
     * Set by onSubscribed so the next startPlayback skips the intro. startPlayback clears it
     * again.
     */
    private boolean subscriptionPending;
    private final FutureCallback<Movie> impressionListener = new ImpressionCallback();

    /**
     * Once true, recordProgress stops checking the 95% and near-end thresholds, so the watched
     * event is sent at most once per presenter.
     */
    private boolean promptShown; // whether the watched event has been tracked
    /**
     * Reassigned by onSubscribed. startPlayback always chains from the current value, so a reload
     * after subscribing feeds the next stream resolution.
     */
    public ListenableFuture<Movie> movieLoader;
    public Optional<Movie> movie = Optional.absent();
    /**
     * Filled by MovieSetter. startPreview and PreviewPlayerWrapper.isPreviewing compare against
     * it.
     */
    private Optional<Uri> previewUri = Optional.absent();
    private final Function<Movie,MovieMediaItem> toMediaItem = new MovieBindInfoFunction();
    private final Function<MovieMediaItem,ListenableFuture<? extends MediaItem>> toMediaSource = new MediaSourceFunction();

    /**
     * Posted on the player view by scheduleProgressCheck with a 2 second delay. The weak wrapper
     * drops the run if the presenter is gone.
     */
    private final Runnable bufferingTask = WeakCallbacks.weakRunnable(this, new ResumeTaskHandler());
    /**
     * Posted every 30 seconds by scheduleIdleTimeout. Each run records progress, and
     * recordProgress schedules the next run, so the loop continues until onVisibilityChanged
     * removes it.
     */
    private final Runnable idleTask = WeakCallbacks.weakRunnable(this, new HideControlsTask());
    /**
     * Registered in onAttach and removed in onToggle.
     */
    private final Observer<MovieDownloadStore> dataObserver = new MovieDataObserver();

    /**
     * Reports player.isFullScreen(). startPlayback uses it to decide whether the main view must be
     * taken out of the container before the intro view is added.
     */
    public final boolean isPlayerReady() {
        return player.isFullScreen();
    }

    /**
     * Present only between startPlayback creating the intro player and releaseIntro discarding it.
     */
    private Optional<ExtendedVideoPlayer> introPlayer = Optional.absent();

    /**
     * -1 means the position has not yet been read from the movie's personal info. After that it
     * holds the end of the last reported segment, so it serves both as the restore cache and as
     * the duplicate filter in markViewed.
     */
    private long restoredPosition = -1;

    /**
     * The listeners are attached before the player is published in the field. Without saved state,
     * the pause flag mirrors whether the resume panel is already showing. The movie load starts
     * last, so MovieSetter can fire against a fully built presenter.
     */
    public MoviePresenter(MovieActivity activity, WiperClient sessionHolder, long movieId, MoviePlayer playbackControls, ClickablePanel resumeController, @Nullable Bundle savedState) {
        appComponent = checkNotNull(sessionHolder);
        movieManager = sessionHolder.getMovieManager();
        this.playbackControls = playbackControls;
        this.resumeController = resumeController;
        activityRef = new WeakReference<>(activity);
        keyHandler = new MovieKeyHandler(this, activityRef);
        final ExtendedVideoPlayer internalPlayer = createPlayer(activity.getApplicationContext());
        internalPlayer.setOnStateListener(new StateListener(this));
        internalPlayer.setOnInfoListener(new InfoListener(this));
        internalPlayer.setOnPreparedListener(new PreparedListener(this));
        player = internalPlayer;
        movieSetter = new MovieSetter(this);
        if (savedState == null) {
            videoPaused = resumeController.isShowing();
        } else {
            // Restores the pause flag and the resume deadline that were in effect before the
            // screen was recreated.
            videoPaused = savedState.getBoolean(PAUSED_KEY);
            resumeDeadline = savedState.getLong(RESUMABLE_TIMEOUT_KEY);
        }

        logger.debug("instantiated, movieID = {}, paused = {}", movieId, videoPaused);
        this.movieId = movieId;
        // Begins the asynchronous load at once. startPlayback later chains from this future,
        // whether or not it has completed.
        movieLoader = loadMovie(movieId);
    }

    private ListenableFuture<Movie> loadMovie(long movieId) {
        logger.info("movieID: {}", movieId);
        // The returned future completes with the same Movie after movieSetter has stored it, or
        // fails if getMovie fails.
        return Futures.transform(movieManager.getMovie(movieId), movieSetter);
    }

    public static void showRemoveDialog(Context context, DialogInterface.OnClickListener callback) {
        // The cancel button has no listener and only dismisses the dialog. OK hands control to the
        // callback, such as a RemoveMovieClickListener.
        new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.movie_storage_remove_dialog_title)
                .setMessage(R.string.movie_storage_remove_dialog_body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, callback)
                .show();
    }

    private void startMainVideo(ExtendedVideoPlayer mainPlayer) {
        // The loop runs at most once, for a still-reachable activity, and each continue acts as an
        // early return.
        for (MovieActivity activity : fromReference(activityRef).asSet()) {
            logger.debug("try to start main video");

            // Both a paused activity and a still-running intro block the start. PreparedListener,
            // CompletionListener and StartingPlayerWrapper retry the call later.
            if (!activity.resumed || !isIntroFinished()) {
                logger.debug("main video is not started, intro is still playing");
                continue;
            }

            // Once the intro is finished it is released here, so its view never sits above the
            // main video when playback starts.
            releaseIntro();

            // A main player that is not attached cannot start. For a premium-locked movie the
            // subscription prompt is set up instead.
            if (!mainPlayer.isAttached()) {
                if (movie.isPresent() && isPremiumLocked(this, movie.get())) {
                    promptSubscription();
                }
                continue;
            }

            // The view is added only when isFullScreen() is false, the same check used before
            // removal, so it is not inserted twice.
            if (!mainPlayer.isFullScreen()) {
                addPlayerView(mainPlayer);
            }
            if (!mainPlayer.isPlaying()) {
                logger.debug("start main video, rendering started = {}", renderingStarted);
                mainPlayer.start();
                // Closes the segment up to the current position, so the time before this start is
                // not counted again, and it also reschedules the idle task.
                recordProgress(false);

                // If no frame has rendered yet, the 2 second check shows controls unless playback
                // has begun. Otherwise the controls are cleared right away.
                if (!renderingStarted) {
                    scheduleProgressCheck();
                } else {
                    setActivityState(false, false, false);
                }
            }

            // Shows the controls when rendering has started but resuming is no longer possible.
            if (renderingStarted && isResumeExpired()) {
                // Called without the activity being resumed? No: this runs only after the resume
                // and intro checks above, so the controls appear on a resumed screen.
                playbackControls.showControlsAndScheduleHide();
            }
            // Restarts the 30 second idle countdown on every successful pass.
            scheduleIdleTimeout();
        }
    }

    /**
     * Forwards the three flags to the activity and does nothing once the activity is gone. Hiding
     * controls also cancels a pending bufferingTask, so a stale progress check cannot bring them
     * back.
     */
    private void setActivityState(boolean controls, boolean animated, boolean progress) {
        for (MovieActivity activity : fromReference(activityRef).asSet()) {
            if (! controls) {
                player.getView().removeCallbacks(bufferingTask);
            }
            activity.updateControls(controls, animated, progress);
        }
    }

    private void markViewed(Movie target, long startPos, long duration) {
        logger.debug("mark as viewed from {}, duration {}", startPos, duration);
        // The segment end is the duplicate key. For example, start 60000 and duration 30000 give
        // 90000. A second report ending at 90000 is skipped until a different end is reported.
        final long endPos = startPos + duration;
        if (endPos != restoredPosition) {
            // Updating the cache also changes what restorePosition returns later, so a recreated
            // playback resumes from the last reported end.
            restoredPosition = endPos;
            movieManager.reportPosition(target, false, startPos, duration);
        }
    }

    /**
     * Body of bufferingTask. Two seconds after scheduleProgressCheck, if the main player still is
     * not playing, it shows the controls. The progress flag is set only while the intro is still
     * marked as playing.
     */
    static final class ResumeTaskHandler implements WeakCallbacks.OptionalAction<MoviePresenter> {
        @Override
        public void run(Optional<MoviePresenter> optional) {
            for (MoviePresenter presenter : optional.asSet()) {
                if (!presenter.player.isPlaying()) {
                    presenter.setActivityState(true, false, !presenter.isIntroFinished());
                }
            }
        }
    }

    /**
     * Body of idleTask. It records progress without completion. Because recordProgress reschedules
     * idleTask, this forms a 30 second loop.
     */
    static final class HideControlsTask implements WeakCallbacks.OptionalAction<MoviePresenter> {
        @Override
        public void run(Optional<MoviePresenter> optional) {
            for (MoviePresenter presenter : optional.asSet()) {
                presenter.recordProgress(false);
            }
        }
    }

    /**
     * True only for a known positive duration with at most 30 seconds left. For example, a
     * duration of 5400000 and a position of 5375000 leave 25000, so the result is true. A duration
     * of 0 or less always gives false.
     */
    private static boolean isNearEnd(int position, int duration) {
        final int MILLISECONDS_LEFT = 30000;
        return duration > 0 && duration - position <= MILLISECONDS_LEFT;
    }

    private long restorePosition(long defaultPosition) {
        logger.debug("movie id: {}, defaultPosition: {}", movieId, defaultPosition);
        // The first call reads currentPosition from the movie's video personal info and converts
        // it through GeneralUtils.secondsToMillis, so 120 becomes 120000. Any absent link in the
        // chain, including an absent movie, falls back to defaultPosition. Whatever the first call
        // yields is cached and returned by later calls, whatever their argument.
        if (restoredPosition == -1) {
            restoredPosition = flatten(flatten(flatten(movie
                .transform(Movie.getVideo))
                .transform(Video.getPersonalInfo))
                .transform(TVideoPersonalInfo.currentPositionExtractor))
                .transform(GeneralUtils.secondsToMillis)
                .or(defaultPosition);
            logger.debug("restored position: {} ", restoredPosition);
        } else {
            logger.debug("last stored position: {}", restoredPosition);
        }
        return restoredPosition;
    }

    private void releaseIntro() {
        // Does nothing when no intro exists, so it can be called repeatedly from startPlayback,
        // startMainVideo, onVisibilityChanged and the completion path.
        if (introPlayer.isPresent()) {
            final ExtendedVideoPlayer temp = introPlayer.get();
            logger.debug("release intro");
            // The listeners are cleared before stopping, so no completion or prepared callback
            // from this player reaches the presenter after release.
            temp.setOnCompletionListener(null);
            temp.clearPreparedListeners();
            temp.suspend();
            temp.stopPlayback();
            removePlayerView(temp);
            introPlayer = Optional.absent();
        }
    }

    public static boolean isPremiumLocked(MoviePresenter tunnel, Movie movie) {
        // Locked only when the movie is premium and the account has no subscription. A non-premium
        // movie is never locked.
        return movie.isPremium() && !tunnel.isSubscribed();
    }

    private static ExtendedVideoPlayer createPlayer(Context min) {
        // Both branches yield an ExtendedVideoPlayer. The same factory builds the main player and
        // each intro player.
        return VersionUtils.isModernDevice()
                ? new ExoPlayerTextureVideoView(min)
                : new TextureVideoView(min);
    }

    private void addPlayerView(ExtendedVideoPlayer player) {
        for (MovieActivity activity : fromReference(activityRef).asSet()) {
            logger.debug("{}", player);

            final View playerView = player.getView();

            // Index 0 puts the video below the container's other children, so anything drawn above
            // it stays on top.
            final ViewGroup cnt = activity.getTopContainer();
            // insert at the bottom of the container
            cnt.addView(playerView, 0);

            // The layout request and invalidation make the newly inserted view measure and draw.
            // The focus request sends key events to the video view.
            cnt.requestLayout();
            cnt.invalidate();
            // make sure our video view is focused
            playerView.requestFocus();
        }
    }

    private void removePlayerView(ExtendedVideoPlayer player) {
        for (MovieActivity activity : fromReference(activityRef).asSet()) {
            logger.debug("{}", player);

            final ViewGroup cnt = activity.getTopContainer();
            // Does nothing when no activity is reachable, so the view stays in a container that is
            // already gone.
            cnt.removeView(player.getView());
        }
    }

    private void recordProgress(boolean completed) {
        // Runs only when a movie is loaded. The idle timeout at the end is rescheduled regardless.
        for (Movie currentMovie : movie.asSet()) {
            // Skips the error state (-1), buffering, and state 5 (completed) unless this is the
            // completion call itself, since a position read at those moments would be unreliable
            // or already handled by recordProgress(true).
            if (player.getCurrentState() == -1 || player.isBuffering() || !completed && player.getCurrentState() == 5) {
                continue;
            }

            // At completion the whole duration counts as the position. Negative readings are
            // clamped to 0.
            final int currentPosition = completed ? Math.max(0, player.getDuration()) : Math.max(0, player.getCurrentPosition());
            final boolean hasStartPosChanged = currentPosition - startPosition != 0; /*non zero change*/
            // For example, a start of 60000 and a current position of 90000 give 30000, so
            // markViewed reports the segment 60000 to 90000. A position behind the start gives 0.
            final long duration = Math.max(0L, currentPosition - startPosition);

            logger.debug("start pos: {}, duration: {}, current pos: {}, movie id: {}", startPosition, duration, currentPosition, movieId);
            // memorize for resume
            markViewed(currentMovie, startPosition, duration);
            // Near the end of the full movie, a second report of (0, 0) stores the start as the
            // resume point, so the next viewing begins from the start. Previews are excluded.
            if (!playingPreview && isNearEnd(currentPosition, player.getDuration())) {
                logger.debug("playback position is near the end, set restored pos and duration to zero");
                markViewed(currentMovie, 0, 0);
            }
            watchedDuration += currentPosition - startPosition;

            // Completion of the full movie resets the start to zero. Otherwise the start moves
            // only when the position actually changed.
            if (completed && !playingPreview) {
                logger.debug("playback completed, set restored pos and duration to zero");
                resetStartPosition();
            } else if (hasStartPosChanged) {
                startPosition = currentPosition;
            }

            // The watched event needs completion, at least 95% played, or isNearEnd. For example,
            // 5130000 of 5400000 is exactly 0.95, which qualifies. Each continue acts as an early
            // return from this single-pass loop.
            if (!promptShown) {
                MovieActivity activity = activityRef.get();
                if (activity == null) {
                    continue;
                }
                if (!completed) {
                    final int position = player.getCurrentPosition();
                    final int totalDuration = player.getDuration();
                    if (!(totalDuration > 0 && ((float) position / totalDuration >= 0.95f || isNearEnd(position, totalDuration)))) {
                        continue;
                    }
                }
                promptShown = true;
                activity.trackEvent(AnalyticsEvents.WATCHED_VIDEO);
            }
        }

        scheduleIdleTimeout();
    }

    public final void updateImpression(TVideoPersonalInfo.Impression impression) {
    	// A no-op while no movie is loaded. The result goes to impressionListener, which pushes
    	// the updated movie to the controls.
    	for (Movie theMovie : movie.asSet()) {
    		movieManager.updateImpression(theMovie, impression, impressionListener);
    	}
    }

    /**
     * Called from onRefresh and onSubscribed. It starts resolving the stream, then decides between
     * the resume panel, the intro clip and no intro, and finally keeps the screen on.
     */
    private void startPlayback() {
        //restore positions to play from
        startPosition = restorePosition(startPosition);
        logger.debug("restored position: {}", startPosition);
        // set current state to not rendering
        renderingStarted = false;

        // movieLoader already passed through movieSetter, so the movie field is set before
        // bindInfo runs. The nested future is flattened by dereference and handled by
        // playbackHandler on the application executor.
        ListenableFuture<ListenableFuture<? extends MediaItem>> itemFuture = Futures.transform(
                Futures.transform(movieLoader, toMediaItem), toMediaSource);
        Futures.addCallback(com.ralvera.Futures.dereference(itemFuture),
                WeakCallbacks.weakCallback(this, playbackHandler),
                WiperApplication.getInstance().getExecutor());

        // A subscribed user who sees the resume panel has it hidden and plays on. Without a
        // subscription the panel stays, and playback is marked paused with no intro.
        if (isSubscribed() && resumeController.isShowing()) {
            resumeController.hide();
            videoPaused = false;
        } else if (resumeController.isShowing()) {
            // No intro is created here, so isIntroFinished stays as it was and the main player's
            // listeners decide what happens next.
            videoPaused = true;
        } else if (!subscriptionPending) {
            // the intro is skipped once a subscription has been made
            subscriptionPending = false;

            //prepare screen for playback
            for (Context context : fromReference(activityRef).asSet()) {
                // Local copy of the restored start, used only to choose the clip and for logging.
                final long startPosition = this.startPosition;
                logger.debug("play intro");
                //switch mediaplayer view
                if (isPlayerReady()) {
                    // The main view is taken out so the intro view takes the bottom slot of the
                    // container. startMainVideo or CompletionListener adds it back later.
                    removePlayerView(player);
                }
                releaseIntro();
                introPlaying = true;
                logger.debug("main video pos {}", startPosition);
                // A positive restored position plays the resume clip. Zero or an unset position
                // plays the intro clip.
                final String introAsset = startPosition > 0 ? "resume.mp4" : "intro.mp4";

                ExtendedVideoPlayer imp = createPlayer(context.getApplicationContext());
                // CompletionListener hands control to the main player when the clip ends.
                // IntroPreparedListener starts the clip as soon as it is ready.
                imp.setOnCompletionListener(new CompletionListener(this));
                imp.setOnPreparedListener(new IntroPreparedListener());
                imp.setVideoAsset(introAsset);
                introPlaying = true;
                introPlayer = Optional.of(imp);
                addPlayerView(introPlayer.get());
                // Progress stays visible while the intro loads and plays.
                setActivityState(false, false, true);
            }
        } else {
            // The branch taken right after onSubscribed clears the flag and skips the intro this
            // one time.
            subscriptionPending = false;
        }
        player.getView().setKeepScreenOn(true);
    }

    private void scheduleIdleTimeout() {
        final View cnt = player.getView();
        // Removing first leaves at most one pending idle task on the view.
        cnt.removeCallbacks(idleTask);
        cnt.postDelayed(idleTask, 30000);
    }

    private boolean isResumeExpired() {
        // Also true once rendering has started and the player still reports position 0.
        return System.currentTimeMillis() > resumeDeadline
            || renderingStarted && player.getCurrentPosition() == 0;
    }

    private void onSubscribed() {
        // Unpaused and flagged to skip the intro, then the movie is reloaded so the new stream
        // resolution sees the subscribed state.
        videoPaused = false;
        subscriptionPending = true;
        // reload the movie
        movieLoader = loadMovie(movieId);

        for (MovieActivity activity : fromReference(activityRef).asSet()) {
            // Playback restarts now only on a resumed screen. Otherwise the next onRefresh starts
            // it.
            if (activity.resumed) {
                startPlayback();
            }
        }
    }

    private void scheduleProgressCheck() {
        final View cnt = player.getView();
        // Removing first leaves at most one pending progress check.
        cnt.removeCallbacks(bufferingTask);
        cnt.postDelayed(bufferingTask, 2000);
    }

    /////////////HOOKS
    @Override
    public final void onAttach(Context host) {
        super.onAttach(host);

        //register listeners
        movieManager.downloadStore.addObserver(dataObserver);
    }

    /**
     * Handles the positive button of showRemoveDialog. Without a reachable activity the deletion
     * is skipped, but the unwatch step still runs.
     */
    public final class RemoveMovieClickListener implements DialogInterface.OnClickListener {
        private final boolean unwatch;
        public RemoveMovieClickListener(boolean unwatch) {
            this.unwatch = unwatch;
        }
        @Override public void onClick(DialogInterface dialogInterface, int button) {
            MovieActivity activity = activityRef.get();
            if (activity != null) {
                for (Movie currentMovie : movie.asSet()) {
                    // Playback stops before the download is deleted, and the activity finishes
                    // afterwards. The controls receive the movie once more before the screen
                    // closes.
                    player.stopPlayback();
                    MovieDownloader.deleteMovie(activity, movieManager, currentMovie);
                    activity.trackEvent(AnalyticsEvents.REMOVED_VIDEO_FROM_DEVICE);
                    UiUtils.showToast(R.string.movie_storage_remove_toast, Toast.LENGTH_SHORT);
                    playbackControls.setMovie(currentMovie);
                    activity.finish();
                }
            }
            // When unwatch is set, the movie is unwatched only if the download store reports a
            // completed download for it at this moment.
            if (unwatch) {
                for (Movie currentMovie : movie.asSet()) {
                    // An absent download maps to false through or(false), so it does not count as
                    // completed.
                    if (movieManager.downloadStore.getByMovieId(currentMovie.getID()).transform(Functions.forPredicate(MovieDownload.isCompleted)).or(false)) {
                        movieManager.unwatchMovie(currentMovie.getID().longValue());
                    }
                }
            }
        }
    }
    public final boolean isSubscribed() {
        // Reads the shared subscription flag each time, so a change made by checkSubscription is
        // seen by the next lock check.
        return appComponent.stateHolder.hasSubscription.get().booleanValue();
    }

    public final VideoControl getWrappedPlayer() {
        // Preview is the outermost wrapper, then Starting, then Pausing around the raw player. A
        // pause passes through Preview and Starting to Pausing, which records progress. start
        // stops at Starting, which calls startMainVideo instead of forwarding. A new chain is
        // built on each call.
        return PreviewPlayerWrapper.wrap(this, StartingPlayerWrapper.wrap(this, PausingPlayerWrapper.wrap(this, player)));
    }

    @Override
    public final void onVisibilityChanged(boolean isFinishing) {
        logger.debug("onPause: isFinishing = {}", isFinishing);
        // Progress is recorded before stopPlayback, while the player can still report its position.
        recordProgress(false);
        // True when the player was in a playback state, so the returning screen starts paused and
        // waits for the user.
        videoPaused = player.isInPlaybackState();
        // Resuming is allowed for three minutes after this call.
        resumeDeadline = System.currentTimeMillis() + 3 * 60 * 1000; //3 min
        //hide player and release all
        final View cnt = player.getView();
        cnt.removeCallbacks(idleTask);
        cnt.setKeepScreenOn(false);

        // Finish tracking
        final MovieActivity activity = activityRef.get();
        if (activity != null) {
            // The watched time is rounded to whole minutes. For example, 150000 ms is 2.5 minutes,
            // which Math.round makes 3.
            activity.trackEvent(AnalyticsEvents.minutesWatched(Math.round(watchedDuration / 1000f / 60f)));
        }
        // Stopping comes after progress and tracking. The main view is removed only if it is in
        // the container.
        player.stopPlayback();
        if (player.isFullScreen()) {
            removePlayerView(player);
        }
        releaseIntro();
        // Also cancels a pending bufferingTask, because the controls flag is false.
        setActivityState(false, false, false);

        super.onVisibilityChanged(isFinishing);
    }

    /**
     * Begin movie loading after activity prepared for that
     */
    @Override
    public final void onRefresh() {
        logger.debug("resume");
        super.onRefresh();
        // Playback begins only after the superclass has handled the refresh.
        startPlayback();
    }

    @Override
    public final void onToggle(boolean isFinishing) {
        logger.debug("onDestroy, isFinishing = {}", isFinishing);

        // The observer added in onAttach is removed here. Playback is stopped explicitly only when
        // the activity is not finishing.
        movieManager.downloadStore.removeObserver(dataObserver);
        if (!isFinishing) {
            player.stopPlayback();
        }
        super.onToggle(isFinishing);
    }

    public final boolean isDownloaded() {
        // True only with a loaded movie that has any entry in the download store, completed or
        // not.
        return movie.isPresent() && movieManager.downloadStore.getByMovieId(movie.get().getID().longValue()).isPresent();
    }

    public final void resetStartPosition() {
        // Reports (0, 0) and zeroes the start, so the next restore begins at the beginning. A
        // no-op without a movie.
        for (Movie currentMovie : movie.asSet()) {
            logger.debug("set current start position to zero");
            markViewed(currentMovie, 0, 0);
            startPosition = 0;
        }
    }

    public final boolean isIntroFinished() {
        // Also true before any intro has been created, since introPlaying starts false. Only
        // startPlayback sets it, and only CompletionListener clears it.
        return !introPlaying;
    }

    public final void promptSubscription() {
        // Does nothing for an unlocked or unloaded movie. Otherwise it marks playback paused and
        // arms the resume panel's click handler.
        if (movie.isPresent() && isPremiumLocked(this, movie.get())) {
            if (! player.isInPlaybackState()) {
                player.pause();
            }
            videoPaused = true;
            resumeController.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View resumePanel) {
                    ActivityWithCallbacks activity = activityRef.get();
                    if (activity != null) {
                        // The subscription check returns a future that drives both the progress
                        // dialog and the callback below.
                        ListenableFuture<Boolean> future = appComponent.stateHolder.checkSubscription(activity);

                        WiperApplication.getInstance().tracker.onEvent(AnalyticsEvents.subscriptionInitiated(Properties.SubscriptionInitiatedFrom.Film));
                        ProgressDialogFragment.showWithResources(activity, R.string.please_wait, R.string.payment_processing, future);
                        // The callback runs on the main thread because it touches the resume panel
                        // and restarts playback.
                        Futures.addCallback(future, new FutureCallback<Boolean>() {
                            @Override public void onSuccess(@Nonnull Boolean result) {
                                // Only a true result hides the panel and restarts playback through
                                // onSubscribed. A false result leaves everything as it was.
                                if (result) {
                                    WiperApplication.getInstance().tracker.onEvent(AnalyticsEvents.premiumSubscribed(Properties.SubscriptionInitiatedFrom.Film));
                                    resumeController.hide();
                                    onSubscribed();
                                }
                            }
                            @Override public void onFailure(Throwable thrown) {
                                logger.error("Failed to submit payment due to error: {}", GeneralUtils.describeThrowable(thrown));

                                // The cause is reported through reportError only when it is an
                                // ErrorCodeException. Other causes are only logged.
                                Optional<ErrorCodeException> eceOptional = ofType(thrown, ErrorCodeException.class);
                                for (ErrorCodeException ece : eceOptional.asSet()) {
                                    ece.reportError();
                                }

                                // Error code 3 shows subscription_exists, code 4 shows
                                // subscription_unavailable, and any other failure shows the
                                // generic cant_submit_payment message.
                                if (ErrorCodeException.isErrorCode(3, thrown)) {
                                    AndroidHelpers.showError(R.string.subscription_exists);
                                } else if (ErrorCodeException.isErrorCode(4, thrown)) {
                                    AndroidHelpers.showError(R.string.subscription_unavailable);
                                } else {
                                    AndroidHelpers.showError(R.string.cant_submit_payment);
                                }
                            }
                        }, MainThreadExecutor.getInstance());
                    }
                }
            });
        }
    }

    /**
     * Any change in the download store pushes the current movie to the playback controls again.
     */
    final class MovieDataObserver extends ValueListener<MovieDownloadStore> {
        @Override
        public void deliver(MovieDownloadStore movieDownloadStore) {
            // Notifications that arrive before the movie is loaded are ignored.
            if (movie.isPresent()) {
                playbackControls.setMovie(movie.get());
            }
        }
    }

    //Listeners

    static final class InfoListener implements PlayerListenerRegistry.InfoListener {

        /**
         * Held weakly, so the player keeping this listener does not keep the presenter reachable.
         */
        private final WeakReference<MoviePresenter> tunnelRef;

        public InfoListener(MoviePresenter tunnel) {
            this.tunnelRef = new WeakReference<>(tunnel);
        }

        @Override
        public boolean onInfo(ExtendedVideoPlayer player, int what, int data) {
            for (MoviePresenter tunnel : fromReference(tunnelRef).asSet()) {
                switch (what) {
                    // Marks rendering as started. The animated flag and the activity's
                    // onPlaybackStarted are tied to isResumeExpired. The container is then relaid
                    // out and refocused, so the surface shows and keeps key focus.
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                        logger.debug("rendering start, hide progress");
                        tunnel.renderingStarted = true;
                        final boolean showControls = tunnel.isResumeExpired();
                        tunnel.setActivityState(false, showControls, false);
                        if (showControls) {
                            for (MovieActivity activity : fromReference(tunnel.activityRef).asSet()) {
                                activity.onPlaybackStarted();
                            }
                        }

                        final View cnt = player.getView();
                        cnt.requestLayout();
                        cnt.invalidate();
                        cnt.requestFocus();
                    }
                    break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        logger.debug("buffering start, show progress");
                        // The 2 second progress check is scheduled only for the main video, not
                        // after completion (state 5), and not while the resume panel is up.
                        if (tunnel.isIntroFinished() && player.getCurrentState() != 5 /*STATE PLAY_BACK_COMPLETED*/ && !tunnel.resumeController.isShowing()) {
                            tunnel.scheduleProgressCheck();
                        }
                    }
                    break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        logger.debug("buffering end, hide progress");
                        // Clearing the state also cancels the pending bufferingTask, so a short
                        // stall shows no controls.
                        tunnel.setActivityState(false, false, false);
                    }
                }
            }

            // Returns false in every case, including events it does not handle.
            return false;
        }
    }

    static final class CompletionListener implements PlayerListenerRegistry.CompletionListener {
        final WeakReference<MoviePresenter> tunnelRef;

        public CompletionListener(MoviePresenter tunnel) {
            this.tunnelRef = new WeakReference<>(tunnel);
        }

        @Override
        public void onCompletion(ExtendedVideoPlayer ttVid) {
            // The work is posted to the view's message queue, so it runs after the player's own
            // completion callback has returned.
            ttVid.getView().post(new Runnable() {
                @Override
                public void run() {
                    for (MoviePresenter tunnel : fromReference(tunnelRef).asSet()) {
                        // The intro flag is cleared before release, so startMainVideo's guard
                        // passes below.
                        tunnel.introPlaying = false;
                        tunnel.releaseIntro();

                        // With the main player prepared, it either starts or shows the paused
                        // state. Otherwise a locked, unattached movie prompts for a subscription.
                        // In every other case the main view is shown, and either an error state
                        // (-1) reveals the controls or a progress check waits for preparation.
                        if (tunnel.player.isPrepared()) {
                            logger.debug("intro is finished, main video is ready. start position {}", tunnel.startPosition);
                            if (tunnel.isIntroFinished()) {
                                logger.debug("start pos = {}, hasPaused = {}", tunnel.startPosition, tunnel.videoPaused);
                                if (tunnel.videoPaused) {
                                    tunnel.setActivityState(false, true, false);
                                } else {
                                    tunnel.startMainVideo(tunnel.player);
                                }
                            }
                        } else if (tunnel.movie.isPresent() && isPremiumLocked(tunnel, tunnel.movie.get()) && !tunnel.player.isAttached()) {
                            tunnel.promptSubscription();
                        } else {
                            if (! tunnel.player.isFullScreen()) {
                                tunnel.addPlayerView(tunnel.player);
                            }
                            if (tunnel.player.getCurrentState() == -1) {
                                tunnel.setActivityState(false, true, false);
                                logger.debug("intro is finished, main video is in error state");
                            } else {
                                tunnel.scheduleProgressCheck();
                                logger.debug("intro is finished, main video still is preparing");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * An inner, non-static class: it acts on the outer presenter directly rather than through a
     * weak reference.
     */
    final class IntroPreparedListener implements PlayerListenerRegistry.PreparedListener {

        @Override
        public void onPrepared(ExtendedVideoPlayer ttVid) {
            logger.debug("intro is prepared, play");
            // Progress stays visible, and the intro starts as soon as it is ready.
            setActivityState(false, false, true);
            ttVid.start();
        }
    }

    static final class PreparedListener implements PlayerListenerRegistry.PreparedListener {
        private final WeakReference<MoviePresenter> tunnelRef;

        public PreparedListener(MoviePresenter tunnel) {
            this.tunnelRef = new WeakReference<>(tunnel);
        }

        @Override
        public void onPrepared(ExtendedVideoPlayer mp) {
            // When the main player is prepared while the intro is still playing, nothing happens
            // here. CompletionListener later sees isPrepared and starts the main video.
            logger.debug("main video is prepared");
            for (MoviePresenter tunnel : fromReference(tunnelRef).asSet()) {
                if (tunnel.isIntroFinished()) {
                    logger.debug("start pos = {}, hasPaused = {}", tunnel.startPosition, tunnel.videoPaused);
                    if (tunnel.videoPaused) {
                        tunnel.setActivityState(false, true, false);
                    } else {
                        tunnel.startMainVideo(mp);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the main player's states, since the constructor registers it there alone.
     */
    static final class StateListener implements PlayerListenerRegistry.StateListener {

        @Override public void onStateChanged(ExtendedVideoPlayer mp, int state) {
            logger.debug("state: {}. {}", state, mp);
            for (MoviePresenter tunnel : fromReference(tunnelRef).asSet()) {
                // States 0, 1 and 2 fall through to a single break and cause no action.
                switch (state) {
                    case 0: {
                    }
                    case 1: {
                    }
                    case 2: {
                        break;
                    }
                    // Playing: keeps the screen on and schedules hiding the controls.
                    case 3: {
                        final View cnt = mp.getView();
                        cnt.setKeepScreenOn(true);
                        tunnel.playbackControls.scheduleHideControls();
                        break;
                    }
                    // Paused: the controls are shown only for the main video, never for the intro.
                    case 4: {
                        final View cnt = mp.getView();
                        cnt.setKeepScreenOn(false);
                        if (tunnel.isIntroFinished()) {
                            tunnel.playbackControls.showControlsAndScheduleHide();
                        }
                        break;
                    }
                    // Error state (-1): controls are shown, with the progress flag set while the
                    // intro is marked as playing. A connection-lost notice appears, the screen may
                    // turn off, and the player is suspended.
                    case -1: {
                        tunnel.setActivityState(false, true, !tunnel.isIntroFinished());
                        UiUtils.showConnectionLost();
                        final View cnt = mp.getView();
                        cnt.setKeepScreenOn(false);
                        mp.suspend();
                        if (tunnel.isIntroFinished()) {
                            tunnel.playbackControls.showControlsAndScheduleHide();
                        }
                        break;
                    }
                    // Completion (state 5) records the full duration first. A locked movie then
                    // prompts for a subscription, while a preview that finished after subscribing
                    // reloads the full movie through onSubscribed.
                    case 5: {
                        final View cnt = mp.getView();
                        cnt.setKeepScreenOn(false);
                        tunnel.recordProgress(true);

                        for (Movie currentMovie: tunnel.movie.asSet()) {
                            if (isPremiumLocked(tunnel, currentMovie)) {
                                tunnel.promptSubscription();
                            } else if (currentMovie.isPremium() && tunnel.isSubscribed() && tunnel.playingPreview) {
                                tunnel.onSubscribed();
                            }
                        }
                        // The final state is cleared and the controls are shown, whichever branch
                        // ran above.
                        tunnel.setActivityState(false, false, false);
                        tunnel.playbackControls.showControlsAndScheduleHide();
                        break;
                    }
                    default:
                        logger.debug("unknown state {}", state);
                }
            }
        }

        private final WeakReference<MoviePresenter> tunnelRef;

        public StateListener(MoviePresenter tunnel) {
            this.tunnelRef = new WeakReference<>(tunnel);
        }
    }

    /**
     * Receives the resolved MediaItem from startPlayback through a weak callback, so the presenter
     * arrives as an Optional and is absent once collected.
     */
    static final class MovieTaskHandler implements WeakCallbacks.OptionalResultCallback<MoviePresenter,MediaItem> {

        private static void startPreview(MoviePresenter tunnel) {
            // Does nothing without a preview URI. The preview is always loaded as HLS.
            for (Uri preview : tunnel.previewUri.asSet()) {
                tunnel.playingPreview = true;
                logger.debug("preview {} will be played instead of movie", preview);
                tunnel.player.setVideoURI(preview, VideoSource.Type.HLS);
                seekToStart(tunnel);
            }
        }
        private static void seekToStart(MoviePresenter tunnel) {
            // Seeks to the restored position, then applies the same start-or-paused decision as
            // PreparedListener, but only when the intro is finished.
            tunnel.player.seekTo((int)tunnel.restorePosition(tunnel.startPosition));
            if (tunnel.isIntroFinished()) {
                logger.debug("start pos = {}, hasPaused = {}", tunnel.startPosition, tunnel.videoPaused);
                if (tunnel.videoPaused) {
                    tunnel.setActivityState(false, true, false);
                } else {
                    tunnel.startMainVideo(tunnel.player);
                }
            }
        }

        @Override public void onSuccess(Optional<MoviePresenter> session, MediaItem mediaItem) {
            // Proceeds only when both the presenter and its movie are present. The zipped pair
            // supplies both.
            for (ImmutablePair<MoviePresenter, Movie> pair : zipOptionals(session, flatMapOptional(session, movieGetter)).asSet()) {
                MoviePresenter tunnel = pair.left;
                // A locked movie plays the preview, whatever media item was resolved.
                if (isPremiumLocked(tunnel, pair.right)) {
                    startPreview(tunnel);
                } else {
                    tunnel.playingPreview = false;
                    // Only a MovieMediaItem is handled. Any other MediaItem type leaves the player
                    // untouched.
                    Optional<MovieMediaItem> mediaItemOptional = ofType(mediaItem, MovieMediaItem.class);
                    Optional<VideoCookie> cookieOptional = flatMapOptional(mediaItemOptional, MovieMediaItem.getVideoCookie);
                    for (MovieMediaItem media : mediaItemOptional.asSet()) {
                        Uri uri = Uri.parse(media.getUri());
                        // With a video cookie, the stream is loaded as HLS with the composed
                        // cookie header map. Without one, it is loaded as a direct source.
                        if (cookieOptional.isPresent()) {
                            ImmutableMap<String,String> cookies = ImmutableMap.copyOf(cookieOptional.get().composeCookieHeader());
                            tunnel.player.setVideoURI(uri, VideoSource.Type.HLS, cookies);
                        } else {
                            tunnel.player.setVideoURI(uri, VideoSource.Type.Direct);
                        }
                        seekToStart(tunnel);
                    }
                }
            }
        }

        @Override public void onFailure(Optional<MoviePresenter> session, Throwable cause) {
            for (MoviePresenter tunnel : session.asSet()) {
                // A locked movie still falls back to its preview, which does not depend on the
                // failed resolution. Otherwise a connection-lost notice is shown.
                if (tunnel.movie.isPresent() && isPremiumLocked(tunnel, tunnel.movie.get())) {
                    startPreview(tunnel);
                } else {
                    UiUtils.showConnectionLost();
                }
            }
        }

        /**
         * Private, so the static playbackHandler is the only instance.
         */
        private MovieTaskHandler() {
        }
    }

    final class ImpressionCallback implements FutureCallback<Movie> {

        @Override
        public void onSuccess(Movie result) {
            // The movie returned by the impression update replaces what the controls show.
            // Failures are only logged.
            playbackControls.setMovie(result);
        }

        @Override
        public void onFailure(Throwable t) {
            logger.error("failed to update impression {}", GeneralUtils.describeThrowable(t));
        }
    }

    static final class MovieSetter implements Function<Movie,Movie> {
        private final WeakReference<MoviePresenter> tunnelRef;

        public MovieSetter(MoviePresenter tunnel) {
            this.tunnelRef = new WeakReference<>(tunnel);
        }

        @Override
        public Movie apply(Movie value) {
            // Does nothing once the presenter is gone, but still returns the movie, so the chain
            // completes.
            for (MoviePresenter tunnel : fromReference(tunnelRef).asSet()) {
                logger.debug("set movie: {}", value);
                logger.debug("video personal info; {}", value.getVideo().getPersonalInfo());
                tunnel.movie = Optional.of(value);
                // Called after the movie is stored, so a first call to restorePosition can read
                // its personal info.
                tunnel.startPosition = tunnel.restorePosition(tunnel.startPosition);
                Uri preview = PreviewUris.previewUri(value, tunnel.movieManager);
                logger.debug("Full film preview uri: {}", preview);
                // The preview URI is computed for every movie, locked or not. Only isPremiumLocked
                // decides whether it gets played.
                tunnel.previewUri = Optional.of(preview);
            }
            return value;
        }
    }

    static final class MovieBindInfoFunction implements Function<Movie,MovieMediaItem> {
        @Override
        public MovieMediaItem apply(Movie input) {
            // First step of startPlayback's chain. The MovieMediaItem built here is then resolved
            // by MediaSourceFunction.
            return MovieMediaItem.bindInfo(input);
        }
    }

    /**
     * Redirects start into the presenter's start logic. Every other call goes unchanged to the
     * wrapped player.
     */
    static final class StartingPlayerWrapper implements ExtendedVideoPlayer {
        private final ExtendedVideoPlayer player;
        private final WeakReference<MoviePresenter> presenterRef;

        private StartingPlayerWrapper(MoviePresenter presenter, ExtendedVideoPlayer player) {
            this.presenterRef = new WeakReference<>(presenter);
            this.player = player;
        }

        public static ExtendedVideoPlayer wrap(MoviePresenter presenter, ExtendedVideoPlayer player) {
            return new StartingPlayerWrapper(presenter, player);
        }

        @Override
        public void start() {
            logger.debug("handle start");
            for (MoviePresenter presenter : fromReference(presenterRef).asSet()) {
                // While buffering, playback is resumed at the start position, since a direct
                // seek may not apply yet.
                if (presenter.player.isBuffering()) {
                    presenter.player.resumeAt((int)presenter.startPosition);
                }
                presenter.startMainVideo(presenter.player);
            }
        }

        @Override
        public void pause() {
            // Forwarded unchanged, so the inner Pausing wrapper still records progress on pause.
            player.pause();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public void seekTo(int i) {
            player.seekTo(i);
        }

        @Override
        public boolean canPause() {
            return player.canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return player.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return player.canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }

        @Override
        public View getView() {
            return player.getView();
        }

        @Override
        public boolean isAttached() {
            return player.isAttached();
        }

        @Override
        public boolean isInPlaybackState() {
            return player.isInPlaybackState();
        }

        @Override
        public boolean isBuffering() {
            return player.isBuffering();
        }

        @Override
        public boolean isPrepared() {
            return player.isPrepared();
        }

        @Override
        public void suspend() {
            player.suspend();
        }

        @Override
        public void clearPreparedListeners() {
            player.clearPreparedListeners();
        }

        @Override
        public void stopPlayback() {
            player.stopPlayback();
        }

        @Override
        public boolean isFullScreen() {
            return player.isFullScreen();
        }

        @Override
        public void resumeAt(int position) {
            player.resumeAt(position);
        }

        @Override
        public int getCurrentState() {
            return player.getCurrentState();
        }

        @Override
        public int getTargetState() {
            return player.getTargetState();
        }

        @Override
        public Uri getUri() {
            return player.getUri();
        }

        @Override
        public int getBufferPercentage() {
            return player.getBufferPercentage();
        }

        @Override
        public boolean isPlayRequested() {
            return player.isPlayRequested();
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type) {
            player.setVideoURI(videoURI, type);
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type, ImmutableMap<String, String> headers) {
            player.setVideoURI(videoURI, type, headers);
        }

        @Override
        public void setVideoAsset(String assetPath) {
            player.setVideoAsset(assetPath);
        }

        @Override
        public void setOnErrorListener(PlayerListenerRegistry.ErrorListener listener) {
            player.setOnErrorListener(listener);
        }

        @Override
        public void setOnCompletionListener(PlayerListenerRegistry.CompletionListener listener) {
            player.setOnCompletionListener(listener);
        }

        @Override
        public void setOnInfoListener(PlayerListenerRegistry.InfoListener listener) {
            player.setOnInfoListener(listener);
        }

        @Override
        public void setOnPreparedListener(PlayerListenerRegistry.PreparedListener listener) {
            player.setOnPreparedListener(listener);
        }

        @Override
        public void setOnStateListener(PlayerListenerRegistry.StateListener listener) {
            player.setOnStateListener(listener);
        }

        @Override
        public boolean addObserver(Observer<? super VideoControl> listener) {
            return player.addObserver(listener);
        }

        @Override
        public boolean removeObserver(Observer<? super VideoControl> listener) {
            return player.removeObserver(listener);
        }

        @Override
        public void notifyObservers() {
            player.notifyObservers();
        }
    }

    /**
     * Makes a loaded preview look like the full movie to callers: its duration, a completed state
     * shown as paused, and seeks kept within the preview's real length.
     */
    static final class PreviewPlayerWrapper implements ExtendedVideoPlayer {
        private final WeakReference<MoviePresenter> presenterRef;

        private final ExtendedVideoPlayer player;

        /**
         * Computed once, on the first call made while previewing, and kept for the wrapper's life.
         * The movie duration in seconds becomes milliseconds capped at Integer.MAX_VALUE, so 5400
         * becomes 5400000. A movie without a duration gives 0.
         */
        private final Supplier<Integer> durationSupplier = Suppliers.memoize(new Supplier<Integer>() {
            @Override public Integer get() {
                Optional<MoviePresenter> presenter = fromReference(presenterRef);
                int duration = 0;
                for (ImmutablePair<MoviePresenter,Optional<Integer>> pair : zipOptionals(presenter,
                        presenter.get().movie.transform(Movie.getDuration)).asSet()) {
                    int mediaDuration = pair.right.or(0);
                    duration = (int)Math.min(TimeUnit.SECONDS.toMillis(mediaDuration), Integer.MAX_VALUE);
                }
                logger.debug("tmovie duration: {}", duration);
                return duration;
            }
        });
        private final Function<MoviePresenter,Integer> durationFunction = new Function<MoviePresenter,Integer>() {
            @Override public Integer apply(@Nullable MoviePresenter presenter) {
                // While previewing, the full movie's length is reported instead of the preview's.
                // Otherwise the player's own duration is returned.
                return isPreviewing(presenter) ? durationSupplier.get() : player.getDuration();
            }
        };

        private PreviewPlayerWrapper(MoviePresenter presenter, ExtendedVideoPlayer player) {
            this.presenterRef = new WeakReference<>(presenter);

            this.player = player;
        }

        public static ExtendedVideoPlayer wrap(MoviePresenter controller, ExtendedVideoPlayer player) {
            return new PreviewPlayerWrapper(controller, player);
        }

        private boolean isPreviewing(MoviePresenter controller) {
            // Previewing means the player's current URI equals the stored preview URI. A missing
            // preview URI is never previewing.
            return controller.previewUri.isPresent() && ObjectHelper.equal(player.getUri(), controller.previewUri.get());
        }

        @Override
        public int getCurrentState() {
            int playerState = player.getCurrentState();
            for (MoviePresenter controller : fromReference(presenterRef).asSet()) {
                // a finished preview is reported as paused
                playerState = isPreviewing(controller) && playerState == 5
                    ? 4 : playerState;
            }
            return playerState;
        }

        @Override
        public int getDuration() {
            // Returns 0 once the presenter is gone.
            return fromReference(presenterRef).transform(durationFunction).or(0);
        }

        @Override
        public void seekTo(int pos) {
            for (MoviePresenter presenter : fromReference(presenterRef).asSet()) {
                // The limit is the preview player's own duration, not the movie length that
                // getDuration reports. For example, with a 120000 preview inside a 5400000 movie,
                // a seek to 3000000 becomes a seek to 120000. The seek is dropped if the presenter
                // is gone.
                int dur = player.getDuration();
                if (isPreviewing(presenter) && pos >= dur) {
                    logger.debug("seek preview to the end of preview");
                    player.seekTo(dur);
                } else {
                    player.seekTo(pos);
                }
            }
        }

        //Passthru

        @Override
        public void start() {
            // Every remaining method forwards unchanged to the wrapped player.
            player.start();
        }

        @Override
        public void pause() {
            player.pause();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }


        @Override
        public boolean canPause() {
            return player.canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return player.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return player.canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }

        @Override
        public View getView() {
            return player.getView();
        }

        @Override
        public boolean isAttached() {
            return player.isAttached();
        }

        @Override
        public boolean isInPlaybackState() {
            return player.isInPlaybackState();
        }

        @Override
        public boolean isBuffering() {
            return player.isBuffering();
        }

        @Override
        public boolean isPrepared() {
            return player.isPrepared();
        }

        @Override
        public void suspend() {
            player.suspend();
        }

        @Override
        public void clearPreparedListeners() {
            player.clearPreparedListeners();
        }

        @Override
        public void stopPlayback() {
            player.stopPlayback();
        }

        @Override
        public boolean isFullScreen() {
            return player.isFullScreen();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public void resumeAt(int position) {
            player.resumeAt(position);
        }

        @Override
        public int getTargetState() {
            return player.getTargetState();
        }

        @Override
        public void setOnInfoListener(PlayerListenerRegistry.InfoListener listener) {
            player.setOnInfoListener(listener);
        }

        @Override
        public void setOnPreparedListener(PlayerListenerRegistry.PreparedListener listener) {
            player.setOnPreparedListener(listener);
        }

        @Override
        public void setOnErrorListener(PlayerListenerRegistry.ErrorListener listener) {
            player.setOnErrorListener(listener);
        }

        @Override
        public void setOnCompletionListener(PlayerListenerRegistry.CompletionListener listener) {
            player.setOnCompletionListener(listener);
        }

        @Override
        public void setOnStateListener(PlayerListenerRegistry.StateListener listener) {
            player.setOnStateListener(listener);
        }

        @Override
        public Uri getUri() {
            return player.getUri();
        }

        @Override
        public int getBufferPercentage() {
            return player.getBufferPercentage();
        }

        @Override
        public boolean isPlayRequested() {
            return player.isPlayRequested();
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type) {
            player.setVideoURI(videoURI, type);
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type, ImmutableMap<String, String> headers) {
            player.setVideoURI(videoURI, type, headers);
        }

        @Override
        public void setVideoAsset(String assetPath) {
            player.setVideoAsset(assetPath);
        }

        @Override
        public boolean addObserver(Observer<? super VideoControl> listener) {
            return player.addObserver(listener);
        }

        @Override
        public boolean removeObserver(Observer<? super VideoControl> listener) {
            return player.removeObserver(listener);
        }

        @Override
        public void notifyObservers() {
            player.notifyObservers();
        }
    }

    /**
     * Innermost wrapper. It keeps progress reporting in step with seeks and pauses made through
     * the wrapped player.
     */
    final static class PausingPlayerWrapper implements ExtendedVideoPlayer {
        private final WeakReference<MoviePresenter> presenterRef;
        private final ExtendedVideoPlayer player;

        private PausingPlayerWrapper(MoviePresenter presenter, ExtendedVideoPlayer player) {
            this.presenterRef = new WeakReference<>(presenter);
            this.player = player;
        }

        public static ExtendedVideoPlayer wrap(MoviePresenter presenter, ExtendedVideoPlayer player) {
            return new PausingPlayerWrapper(presenter, player);
        }

        @Override
        public void seekTo(int pos) {
            for (MoviePresenter presenter : fromReference(presenterRef).asSet()) {
                // Closes the segment before the jump, takes the player's reported position as the
                // new start, then reports again. For example, with a start of 60000 playing to
                // 90000, a seek to 300000 first reports 60000 to 90000, then stores 300000 as the
                // resume point.
                presenter.recordProgress(false);
                player.seekTo(pos);
                presenter.startPosition = player.getCurrentPosition();
                logger.debug("seek to {}, current pos reported by player {}", pos, presenter.startPosition);
                presenter.recordProgress(false);
            }
        }

        @Override
        public void pause() {
            for (MoviePresenter presenter : fromReference(presenterRef).asSet()) {
                // The pending progress check is cancelled, so a paused player does not get
                // progress shown two seconds later. Then progress is recorded.
                player.pause();
                presenter.player.getView().removeCallbacks(presenter.bufferingTask);
                presenter.recordProgress(false);
            }
        }

        //Passthrough

        @Override
        public void start() {
            // Every remaining method forwards unchanged to the wrapped player.
            player.start();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public boolean canPause() {
            return player.canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return player.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return player.canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return player.getAudioSessionId();
        }

        @Override
        public View getView() {
            return player.getView();
        }

        @Override
        public boolean isAttached() {
            return player.isAttached();
        }

        @Override
        public boolean isInPlaybackState() {
            return player.isInPlaybackState();
        }

        @Override
        public boolean isBuffering() {
            return player.isBuffering();
        }

        @Override
        public boolean isPrepared() {
            return player.isPrepared();
        }

        @Override
        public void suspend() {
            player.suspend();
        }

        @Override
        public void clearPreparedListeners() {
            player.clearPreparedListeners();
        }

        @Override
        public void stopPlayback() {
            player.stopPlayback();
        }

        @Override
        public boolean isFullScreen() {
            return player.isFullScreen();
        }

        @Override
        public void resumeAt(int position) {
            player.resumeAt(position);
        }

        @Override
        public int getCurrentState() {
            return player.getCurrentState();
        }

        @Override
        public int getTargetState() {
            return player.getTargetState();
        }

        @Override
        public void setOnInfoListener(PlayerListenerRegistry.InfoListener listener) {
            player.setOnInfoListener(listener);
        }

        @Override
        public void setOnPreparedListener(PlayerListenerRegistry.PreparedListener listener) {
            player.setOnPreparedListener(listener);
        }

        @Override
        public void setOnCompletionListener(PlayerListenerRegistry.CompletionListener listener) {
            player.setOnCompletionListener(listener);
        }

        @Override
        public void setOnErrorListener(PlayerListenerRegistry.ErrorListener listener) {
            player.setOnErrorListener(listener);
        }

        @Override
        public void setOnStateListener(PlayerListenerRegistry.StateListener listener) {
            player.setOnStateListener(listener);
        }

        @Override
        public Uri getUri() {
            return player.getUri();
        }

        @Override
        public int getBufferPercentage() {
            return player.getBufferPercentage();
        }

        @Override
        public boolean isPlayRequested() {
            return player.isPlayRequested();
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type) {
            player.setVideoURI(videoURI, type);
        }

        @Override
        public void setVideoURI(Uri videoURI, VideoSource.Type type, ImmutableMap<String, String> headers) {
            player.setVideoURI(videoURI, type, headers);
        }

        @Override
        public void setVideoAsset(String assetPath) {
            player.setVideoAsset(assetPath);
        }

        @Override
        public boolean addObserver(Observer<? super VideoControl> listener) {
            return player.addObserver(listener);
        }

        @Override
        public boolean removeObserver(Observer<? super VideoControl> listener) {
            return player.removeObserver(listener);
        }

        @Override
        public void notifyObservers() {
            player.notifyObservers();
        }

    }
    final class MediaSourceFunction implements Function<MovieMediaItem,ListenableFuture<? extends MediaItem>> {
        @Override
        public ListenableFuture<? extends MediaItem> apply(@Nullable MovieMediaItem input) {
            // Builds a new resolver on each call. startPlayback flattens the nested future it
            // returns before playbackHandler sees the result.
            return new MovieStreamResolver(movieManager).resolve(input);
        }
    }
}
