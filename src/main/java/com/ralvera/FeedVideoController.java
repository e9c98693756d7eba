/*
 * Drives autoplay of feed preview videos by reacting to adapter data changes, scroll state, item
 * attach and detach, and visibility callbacks, each of which ends in tryStartPlay or a posted
 * retry of it. tryStartPlay picks one visible VideoPlayerView that is at least 80% visible, gets a
 * player for its preview uri (from the preload cache or newly created), and inserts the player's
 * view into the preview's surface. The chosen preview view and its player live in static fields
 * shared by every controller instance, and stopPlayback pauses or releases that player, detaches
 * its listeners and clears both fields. Nothing starts unless the fragment is visible, the
 * controller is resumed, the list is idle and the adapter has items; player state and info
 * callbacks then drive the spinner, cover, tooltip and position reporting.
 */
package com.ralvera;

import com.google.common.collect.Range;
import com.google.common.collect.Iterables;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Throwables;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.exoplayer.VideoSource;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.VideoViewPlayerManager;
import com.ralvera.android.ui.movie.activity.FeedActivityTabs;
import com.ralvera.android.ui.util.view.scroll.FetchableLoadingListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedVideoController extends RecyclerView.AdapterDataObserver implements ViewCallbacks, VisibilityListener {
    static final Logger LOG = LoggerFactory.getLogger(FeedVideoController.class);

    private static String visibleFeedTag; // only for debug feedback
    /**
     * Static set of tab names whose controller currently has its fragment visible; in debug mode
     * setFragmentVisible checks that it holds at most one entry.
     */
    private static Set<String> visibleFragmentTags = new HashSet<String>();

    /**
     * The preview view and player being played, shared across all controllers; tryStartPlay sets
     * both together and stopPlayback clears both together, so code here expects them present or
     * absent as a pair.
     */
    private static Optional<VideoPlayerView> currentPreview = Optional.absent();
    private static Optional<ExtendedVideoPlayer> currentPlayer = Optional.absent();

    /**
     * One prepared listener instance shared by every player; it restarts the player from zero once
     * prepared if play was requested.
     */
    private static final PlayerListenerRegistry.PreparedListener completionListener = new PlayerCompletionListener();

    private final Context context;
    private final FetchableLoadingListView listView;
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final MovieManager movieLauncher;
    private final String tabName;

    /**
     * Holds the preview uri list and the cache of preloaded players; onChanged replaces its uri
     * list and tryStartPlay looks players up in it by adapter position.
     */
    final VideoViewPlayerManager playerManager;

    private MovieFeedAdapter feedAdapter;

    /**
     * Must be true, along with fragmentVisible, for tryStartPlay to start anything; nothing in
     * this class sets it.
     */
    boolean resumed = false;
    boolean fragmentVisible = false;

    /**
     * Set by FeedScrollListener while the list is not idle and makes tryStartPlay return early;
     * setFragmentVisible also clears it when the fragment is shown.
     */
    private boolean scrollInProgress;

    public FeedVideoController(Context context, FetchableLoadingListView listView, MovieFeedAdapter feedAdapter,
            MovieManager movieLauncher) {
        // The featured tab's name becomes the tab label used in log lines and in
        // visibleFragmentTags.
        this(context, listView, feedAdapter, movieLauncher, FeedActivityTabs.FEATURED.toString());
    }

    /**
     * Context, list view, its recycler view and layout manager, and the movie manager must be
     * non-null; tabName is not checked.
     */
    private FeedVideoController(Context context, FetchableLoadingListView listView, MovieFeedAdapter feedAdapter,
            MovieManager movieLauncher, String tabName) {
        this.context = Checks.checkNotNull(context);
        this.listView = Checks.checkNotNull(listView);
        this.recyclerView = Checks.checkNotNull(listView.getRecyclerView());
        this.layoutManager = Checks.checkNotNull(listView.getLayoutManager());
        this.movieLauncher = Checks.checkNotNull(movieLauncher);
        this.tabName = tabName;
        this.playerManager = new VideoViewPlayerManager();

        MixpanelTracker.ignoreContext(context);

        // Called last because setAdapter calls notifyDataSetChanged, which runs onChanged and
        // reads the fields assigned above.
        setAdapter(feedAdapter);
    }

    /**
     * Rewinds to position 0 and then starts, so a reused or cached player plays the preview from
     * the beginning.
     */
    private static void restartPlayer(final ExtendedVideoPlayer videoPlayer) {
        LOG.debug("{}", videoPlayer.getUri());
        videoPlayer.seekTo(0);
        videoPlayer.start();
    }

    /**
     * A view can have only one parent in Android, so the player view is removed from any previous
     * ViewGroup before it is added to another surface; a view with no ViewGroup parent is left as
     * is.
     */
    private static void removeFromParent(View child) {
        for (ViewGroup parent : OptionalUtils.keepNullableType(child.getParent(), ViewGroup.class).asSet()) {
            LOG.debug("video view was detached from previous surface");
            parent.removeView(child);
        }
    }

    /**
     * Posted to the recycler view to retry starting playback.
     */
    private final Runnable tryStartPlayRunnable = new StartPlayTask(this);

    /**
     * Posted on the current player's view two seconds after playback is started, so the spinner is
     * shown only if the player is still preparing by then.
     */
    final Runnable checkPlayRunnable = new ScrollCheckTask(this);

    static void resetPreviewPlayback() {
        // Hides the spinner on the current preview; does nothing when no preview is current.
        for (VideoPlayerView previewView : currentPreview.asSet()) {
            previewView.setSpinnerVisible(false);
        }
    }

    /**
     * When the view leaving the list equals the current preview, playback is stopped and
     * tryStartPlay runs at once so another visible preview can take over; other views, and calls
     * while the fragment is hidden, are ignored.
     */
    private void handleViewDetached(View view) {
        if (fragmentVisible) {
            for (ImmutablePair<VideoPlayerView, VideoPlayerView> p : OptionalUtils.zipOptionals(currentPreview,
                    OptionalUtils.keepNullableType(view, VideoPlayerView.class)).asSet()) {
                if (ObjectHelper.equal(p.left, p.right)) {
                    stopPlayback();
                    tryStartPlay();
                }
            }
        }
    }

    private void schedulePlayCheck() {
        // Removing first keeps at most one pending retry; posting defers tryStartPlay to a later
        // turn of the main message loop instead of running it inside the current callback.
        recyclerView.removeCallbacks(tryStartPlayRunnable);
        recyclerView.post(tryStartPlayRunnable);
    }

    private void scheduleScrollCheck() {
        // Does nothing without a current player; re-posting restarts the 2000 ms timer, so only
        // the last start arms the spinner check.
        for (ExtendedVideoPlayer player : currentPlayer.asSet()) {
            View playerView = player.getView();
            playerView.removeCallbacks(checkPlayRunnable);
            playerView.postDelayed(checkPlayRunnable, 2000L);
        }
    }

    /* package */static final class StartPlayTask implements Runnable {
        private final WeakReference<FeedVideoController> controllerRef;

        public StartPlayTask(FeedVideoController controller) {
            this.controllerRef = new WeakReference<FeedVideoController>(controller);
        }

        @Override
        public final void run() {
            for (FeedVideoController controller : OptionalUtils.fromReference(controllerRef).asSet()) {
                controller.tryStartPlay();
            }
        }
    }

    /* package */static final class ScrollCheckTask implements Runnable {
        private final WeakReference<FeedVideoController> controllerRef;

        public ScrollCheckTask(FeedVideoController controller) {
            this.controllerRef = new WeakReference<FeedVideoController>(controller);
        }

        @Override
        public final void run() {
            // Needs both a live controller and a current player and preview pair; the check reads
            // the shared static player, not one owned by this controller.
            for (FeedVideoController controller : OptionalUtils.fromReference(controllerRef).asSet()) {
                for (ImmutablePair<ExtendedVideoPlayer, VideoPlayerView> currentPlayerView : OptionalUtils.zipOptionals(
                        currentPlayer, currentPreview).asSet()) {
                    ExtendedVideoPlayer currentPlayer = currentPlayerView.left;
                    VideoPlayerView currentPreviewView = currentPlayerView.right;
                    // The local name shadows the static currentPlayer field for the rest of this
                    // block.
                    final int state = currentPlayer.getCurrentState();
                    boolean preparing = state == 1 || state == 2;
                    if (preparing) {
                        // still not playing after the delay: show the spinner
                        currentPreviewView.setSpinnerVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the item views from the first to the last visible adapter position in order,
     * skipping positions that have no laid-out view.
     */
    private ImmutableList<View> visibleViews() {
        List<View> list = new ArrayList<View>();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = layoutManager.findFirstVisibleItemPosition(); i <= last; ++i) {
            View view = layoutManager.findViewByPosition(i);
            if (view != null) {
                list.add(view);
            }
        }
        return ImmutableList.copyOf(list);
    }

    @Override
    public final void onChanged() {
        super.onChanged();

        // tell the listener whether the items do not all fit on screen
        final ToggleCallback callback = listenerRef.get();
        if (callback != null) {
            final int itemCount = layoutManager.getItemCount();
            final int firstPosition = layoutManager.findFirstVisibleItemPosition();
            final int lastPosition = layoutManager.findLastVisibleItemPosition();
            // An empty adapter counts as fitting; for example with 10 items, first 0 and last 9
            // the callback gets false, while first 2 and last 9 gives true.
            final boolean visible = itemCount == 0 || firstPosition == 0 && lastPosition == itemCount - 1;
            callback.onStateChanged(!visible);
        }

        listView.setEmptyViewVisible(feedAdapter.getItemCount() == 0);

        MovieFeedAdapter adapter = feedAdapter;
        // Maps each adapter item to its preview uris through the movie manager and keeps the
        // first, giving one uri per adapter position; tryStartPlay and the stop check below index
        // this list by the preview's position.
        ImmutableList<Uri> uris = ImmutableList.copyOf(Iterables.transform(
                ImmutableList.copyOf(FluentIterable.from(adapter.getItems())
                        .transform(FunctionCombinators.withArgument(PreviewUris.PREVIEW_URIS, adapter.movieManager))),
                PreviewUris.FIRST_URI));

        LOG.debug("{} {} adapter on changed, new size: {}", tabName,
                fragmentVisible ? "(current)" : "(not current)", uris.size());

        if (fragmentVisible) {
            for (VideoPlayerView currentPreviewView : currentPreview.asSet()) {
                final Uri prevUri = currentPreviewView.getPreviewUri();
                final int prevPos = currentPreviewView.getPosition();
                // Example: the preview at position 3 was playing uri A and the new list holds B at
                // index 3, so playback stops; a position past the end of the new list does not
                // stop it here.
                final boolean needToStop = prevPos < uris.size() && !ObjectHelper.equal(uris.get(prevPos), prevUri);
                if (needToStop) {
                    LOG.debug("new current movie, new url: {}, old uri: {}", uris.get(prevPos), prevUri);
                    stopPlayback();
                }
            }
        }

        VideoViewPlayerManager manager = playerManager;
        VideoViewPlayerManager.LOG.debug("setUriList {}", uris);
        // Only applies when preloading is on and the list differs: an empty list resets the index
        // to -1, going from empty to non-empty selects the previous index or 0, and replacing one
        // non-empty list with another keeps the current index.
        if (VideoViewPlayerManager.shouldPreload() && ObjectUtils.notEqual(manager.uris, uris)) {
            boolean wasEmpty = manager.uris.isEmpty();
            manager.uris = uris;
            if (uris.isEmpty()) {
                manager.currentIndex = -1;
            } else if (wasEmpty) {
                manager.setCurrentIndex(context, manager.currentIndex != -1 ? manager.currentIndex : 0);
            }
        }
        // Posted rather than called directly, so the retry sees the list after the change has been
        // applied.
        schedulePlayCheck();
    }

    @Override
    public final void onItemAttached(int pos, View view) {
        LOG.debug("{} onItemAttached pos: {}", tabName, pos);
        // A newly attached item may be the best visible candidate, so a start is attempted at
        // once.
        tryStartPlay();
    }

    @Override
    public final void onViewDetached(View view) {
        LOG.debug("{} onItemRecycled: {}", tabName, view);
        // Playback stops when the detached view equals the current preview but the two report
        // different positions; a play retry is then posted whenever the fragment is visible.
        if (fragmentVisible) {
            for (ImmutablePair<VideoPlayerView, VideoPlayerView> currentViews : OptionalUtils.zipOptionals(
                    currentPreview, OptionalUtils.keepNullableType(view, VideoPlayerView.class)).asSet()) {
                VideoPlayerView currentPreviewView = currentViews.left;
                VideoPlayerView recyclableVideoView = currentViews.right;

                final boolean samePlayerSurface = ObjectHelper.equal(currentPreviewView, recyclableVideoView);
                final boolean samePosition = currentPreviewView.getPosition() == recyclableVideoView.getPosition();
                if (samePlayerSurface && !samePosition) {
                    LOG.debug("cur surface: {}, new surface: {}", currentPreviewView.getVideoSurface(),
                            recyclableVideoView.getVideoSurface());
                    stopPlayback();
                }
            }
            schedulePlayCheck();
        }
    }

    @Override
    public final void onVisibilityChanged(View view, boolean visible) {
        LOG.debug("{} list item is {}", tabName, visible ? "visible" : "invisible");
        // Ignored while the fragment is hidden; becoming visible tries to start playback, becoming
        // invisible is treated like a detach of that view.
        if (fragmentVisible) {
            if (visible) {
                tryStartPlay();
            } else {
                handleViewDetached(view);
            }
        }
    }

    public final void setAdapter(MovieFeedAdapter feedAdapter) {
        LOG.debug("{} adapter: {}", tabName, feedAdapter);
        // The old adapter's listener and observer are removed first so it stops calling back into
        // this controller, and a visible playback is stopped because its preview belongs to the
        // old data.
        if (this.feedAdapter != null) {
            this.feedAdapter.setListener(null);
            this.feedAdapter.unregisterAdapterDataObserver(this);
            if (fragmentVisible) {
                stopPlayback();
            }
        }
        // A null adapter fails here after the old one has already been unhooked.
        this.feedAdapter = Checks.checkNotNull(feedAdapter);
        this.feedAdapter.setListener(this);
        this.feedAdapter.registerAdapterDataObserver(this);
        // Triggers onChanged immediately for the new adapter's data.
        this.feedAdapter.notifyDataSetChanged();
    }

    public final void setFragmentVisible(boolean fragmentVisible) {
        // Repeated calls with the same value change nothing.
        if (this.fragmentVisible != fragmentVisible) {
            if (fragmentVisible) {
                LOG.debug("visible fragment: {}", tabName);
                visibleFragmentTags.add(tabName);
                if (WiperApplication.getInstance().getConfig().debugMode) {
                    Checks.checkState(visibleFragmentTags.size() <= 1, "only one feed fragment can be visible");
                }
            } else {
                LOG.debug("invisible fragment: {}", tabName);
                visibleFragmentTags.remove(tabName);
                // Playback is stopped before the flag is cleared.
                stopPlayback();
            }

            // Set before tryStartPlay below, since tryStartPlay returns early while
            // fragmentVisible is false.
            this.fragmentVisible = fragmentVisible;

            if (fragmentVisible) {
                visibleFeedTag = tabName;

                // Clears a scroll flag that may have been left set while the fragment was hidden,
                // so it cannot block the start.
                scrollInProgress = false;
                tryStartPlay();
            }
        }
    }

    final void tryStartPlay() {
        LOG.debug("{} tryStartPlay, isFragmentVisibleToUser={}, isResumed={}, isScrollInProgress={}"
                + "feedAdapter is empty={}, sCurrentMovieItemView is present={}", tabName, fragmentVisible, resumed,
                scrollInProgress, (feedAdapter.getItemCount() == 0), currentPreview.isPresent());
        if (!fragmentVisible || !resumed || scrollInProgress || (feedAdapter.getItemCount() == 0)) {
            return;
        }
        // With a preview already current, no new view is chosen: its player is only resumed when
        // its state is 5 or 4, as the log message below describes.
        if (currentPreview.isPresent()) {
            for (ExtendedVideoPlayer currentPlayer : currentPlayer.asSet()) {
                final int currentState = currentPlayer.getCurrentState();
                if (currentState == 5 || currentState == 4) {
                    LOG.debug("start playing form completed or pause state");
                    currentPlayer.start();
                }
            }
        } else {
            // pick the preferred one among the visible video views
            FluentIterable<VideoPlayerView> videoViews = FluentIterable.from(visibleViews()).filter(VideoPlayerView.class);
            // Keeps views whose visible fraction is not below 0.8; for example 0.75 is dropped and
            // 0.8 is kept.
            FluentIterable<VideoPlayerView> topHalfPlayerViews = videoViews.filter(
                    Predicates.not(Predicates.compose(Range.lessThan(0.8F), Visible.VISIBLE_FN)));

            // Among the remaining candidates Visible.ORDERING picks a single maximum; with none,
            // nothing is played.
            Optional<VideoPlayerView> topHalfPlayer = topHalfPlayerViews.isEmpty()
                    ? Optional.<VideoPlayerView>absent()
                    : Optional.<VideoPlayerView>of(Visible.ORDERING.max(topHalfPlayerViews));

            for (VideoPlayerView topHalfVideoView : topHalfPlayer.asSet()) {
                LOG.debug("{} playing uri: {}", tabName, topHalfVideoView.getPreviewUri());

                int pos = topHalfVideoView.getPosition();
                Uri rawQueueItemUri = topHalfVideoView.getPreviewUri();
                VideoViewPlayerManager manager = playerManager;
                Context context = this.context;

                Optional<ExtendedVideoPlayer> nextUiPlayer;
                // With preloading, a cached player is used only if the manager's list holds this
                // view's uri at the view's position; Uri.EMPTY there or a cache miss means nothing
                // plays, and a hit is added to activePlayers. Without preloading a new player is
                // created on every call.
                if (VideoViewPlayerManager.shouldPreload()) {
                    if (pos < manager.uris.size() && manager.uris.get(pos).equals(rawQueueItemUri)) {
                        manager.setCurrentIndex(context, pos);
                        if (manager.uris.get(pos).equals(Uri.EMPTY)) {
                            nextUiPlayer = Optional.absent();
                        } else {
                            ExtendedVideoPlayer cachedPlayer = manager.getCache()
                                    .get(manager.uris.get(pos));
                            VideoViewPlayerManager.LOG.debug("video view for pos {}: {}", pos, cachedPlayer);
                            if (cachedPlayer != null) {
                                VideoViewPlayerManager.activePlayers.add(cachedPlayer);
                                VideoViewPlayerManager.LOG.info("acquired players: "
                                        + VideoViewPlayerManager.activePlayers.size());
                            }
                            nextUiPlayer = Optional.fromNullable(cachedPlayer);
                        }
                    } else {
                        VideoViewPlayerManager.LOG.warn(
                                "required pos or uri is not exist in the uri list, pos: {}, uri: {}", pos,
                                rawQueueItemUri);
                        nextUiPlayer = Optional.absent();
                    }
                } else {
                    nextUiPlayer = Optional.fromNullable(VideoViewPlayerManager.createPlayer(context));
                }

                for (ExtendedVideoPlayer player : nextUiPlayer.asSet()) {
                    // The current pair is set before the view is attached and started, so listener
                    // callbacks raised by the start already see this player as current.
                    currentPreview = Optional.of(topHalfVideoView);
                    currentPlayer = Optional.of(player);

                    player.getView().setKeepScreenOn(true);

                    player.setOnStateListener(stateListener);
                    player.setOnInfoListener(infoListener);
                    player.setOnPreparedListener(completionListener);

                    ViewGroup surface = topHalfVideoView.getVideoSurface();
                    View videoView = player.getView();
                    int requiredSurfaceIndex = topHalfVideoView.getVideoViewRequiredIndexOnSurface();
                    // If the surface already holds a different player's view, that view is swapped
                    // for this one; if it holds this player's view, nothing moves; otherwise this
                    // view is added at the index the preview requires.
                    View existingView = surface.findViewById(R.id.video_view_id);
                    if (existingView instanceof ExtendedVideoPlayer) {
                        ExtendedVideoPlayer existingPlayer = (ExtendedVideoPlayer) existingView;
                        if (!ObjectHelper.equal(videoView, existingPlayer.getView())) {
                            surface.removeView(existingPlayer.getView());
                            removeFromParent(videoView);
                            surface.addView(videoView, requiredSurfaceIndex);
                        }
                    } else {
                        removeFromParent(videoView);
                        surface.addView(videoView, requiredSurfaceIndex);
                    }
                    surface.requestLayout();
                    surface.invalidate();
                    // The uri is set only on a player that is not yet attached, which leaves an
                    // already attached cached player as it is.
                    if (!player.isAttached()) {
                        LOG.debug("set video uri when player is attached, {}", rawQueueItemUri);
                        player.setVideoURI(rawQueueItemUri, VideoSource.Type.Direct);
                    }

                    // A player already playing just has its spinner and cover hidden; otherwise
                    // the two-second spinner check is armed and playback restarts from zero.
                    if (player.isPlaying()) {
                        LOG.debug("{} video view is playing", tabName);
                        topHalfVideoView.setSpinnerVisible(false);
                        topHalfVideoView.setCoverVisible(false);
                    } else {
                        LOG.debug("{} start playing", tabName);
                        scheduleScrollCheck();
                        restartPlayer(player);
                    }
                }
            }
        }
    }

    /**
     * Despite its name it runs on prepare, restarting from zero only when play was requested on
     * that player.
     */
    private static class PlayerCompletionListener implements PlayerListenerRegistry.PreparedListener {
        @Override
        public final void onPrepared(ExtendedVideoPlayer videoPlayer) {
            LOG.debug("{}", videoPlayer.getUri());
            if (videoPlayer.isPlayRequested()) {
                restartPlayer(videoPlayer);
            }
        }
    }

    final class PlayerStateListener implements PlayerListenerRegistry.StateListener {
        @Override
        public final void onStateChanged(final ExtendedVideoPlayer player, int newState) {
            final boolean current = ObjectHelper.equal(player, currentPlayer.orNull());
            LOG.debug("{} {} state changed {}, video view: {}", visibleFeedTag, current ? "(current)"
                    : "(not current)", newState, player);

            if (current) {
                switch (newState) {
                    case 1:
                    case 2:
                    case 4:
                        break;
                    case 3:
                        // In state 3 the spinner is hidden only when play was requested.
                        if (player.isPlayRequested()) {
                            for (VideoPlayerView currentPreviewView : currentPreview.asSet()) {
                                currentPreviewView.setSpinnerVisible(false);
                            }
                        }
                        break;
                    case 5:
                        for (VideoPlayerView previewView : currentPreview.asSet()) {
                            previewView.showTooltip();
                        }
                        break;

                    // State -1 shows the connection-lost message, clears the current pair through
                    // stopPlayback, and then stops the player itself, which is still reachable
                    // through the callback argument.
                    case -1:
                        UiUtils.showConnectionLost();
                        stopPlayback();
                        player.stopPlayback();
                        break;

                    case 0:
                        // State 0 restarts the player when play was requested and otherwise stops
                        // playback.
                        if (player.isPlayRequested()) {
                            restartPlayer(player);
                        } else {
                            stopPlayback();
                        }
                        break;

                    default:
                        LOG.warn("unknown video view state: {}", newState);
                        break;
                }
            } else {
                LOG.error("state changed was called for not current video view,"
                        + " state: {} videoview: {}. {}", newState, player,
                        Throwables.getStackTraceAsString(new IllegalStateException()));
            }
        }
    }

    final class PlayerInfoListener implements PlayerListenerRegistry.InfoListener {
        @Override
        public final boolean onInfo(ExtendedVideoPlayer player, int what, int extra) {
            boolean current = ObjectHelper.equal(player, currentPlayer.orNull());
            LOG.debug("{} {} player info: what={}, extra={}", visibleFeedTag, current ? "(current)"
                    : "(not current)", what, extra);

            if (what == 3) {
                for (VideoPlayerView previewView : currentPreview.asSet()) {
                    LOG.debug("track trailer view");
                    previewView.setCoverVisible(false);
                    movieLauncher.reportPosition(previewView.getMovie(), true, 0L, player.getDuration());
                    viewTracker.onEvent(AnalyticsEvents.WATCHED_PREVIEW);
                }
            }
            return false;
        }
    }

    /**
     * A player still in the preload cache for its uri is paused so it can be reused, any other
     * player is released; then its listeners are removed, the video view is taken off the preview
     * surface, the spinner is hidden, the cover is shown and both static fields are cleared.
     */
    final void stopPlayback() {
        LOG.debug("isPauseRequired {}");
        for (ExtendedVideoPlayer currentPlayer : currentPlayer.asSet()) {
            currentPlayer.getView().setKeepScreenOn(false);
            VideoViewPlayerManager manager = playerManager;
            // Removed from activePlayers whether it is then paused or released.
            VideoViewPlayerManager.activePlayers.remove(currentPlayer);
            boolean cached = VideoViewPlayerManager.shouldPreload()
                    && manager.getCache().get(currentPlayer.getUri()) != null;
            if (cached) {
                VideoViewPlayerManager.LOG.debug("player is in the cache, pause playback. {}", currentPlayer);
                currentPlayer.pause();
                // Skips the release for a cached player.
                continue;
            }
            VideoViewPlayerManager.LOG.debug("player is evicted from the cache, destroy player. {}", currentPlayer);
            VideoViewPlayerManager.releasePlayer(currentPlayer);
        }
        Optional surfacePlayer = (Optional) ((Optional) currentPreview.transform(VideoPlayerView.videoViewLocator))
                .or((Object) Optional.absent());
        Checks.checkState(!surfacePlayer.isPresent() || ObjectHelper.equal(surfacePlayer, currentPlayer));
        for (ExtendedVideoPlayer player : currentPlayer.asSet()) {
            player.setOnStateListener(null);
            player.setOnInfoListener(null);

            player.clearPreparedListeners();
        }

        // Any view with the video id is removed from the preview surface, whichever player it
        // belongs to.
        for (VideoPlayerView videoView : currentPreview.asSet()) {
            ViewGroup surfaceView = videoView.getVideoSurface();
            Optional<View> videoElement = Optional.fromNullable(surfaceView.findViewById(R.id.video_view_id));
            for (View element : videoElement.asSet()) {
                surfaceView.removeView(element);
            }
        }
        resetPreviewPlayback();
        for (VideoPlayerView previewView : currentPreview.asSet()) {
            previewView.setCoverVisible(true);
        }

        // Cleared last because every step above reads the current pair.
        currentPreview = Optional.absent();
        currentPlayer = Optional.absent();
    }

    final class FeedScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LOG.debug("{} onScrollStateChanged {}", tabName, newState);
            // playback is only started while the list is idle
            if (newState == 0) {
                scrollInProgress = false;
                tryStartPlay();
            } else {
                scrollInProgress = true;
            }
        }
    }

    final void registerVisibleListeners() {
        // Sets this controller as the visibility listener on every currently visible
        // VideoPlayerView.
        for (Object view : Iterables.filter(visibleViews(), Predicates.instanceOf(VideoPlayerView.class))) {
            ((VideoPlayerView) view).setOnVisibleListener(this);
        }
    }

    @Override
    public final void onViewAttached(View view) {
        LOG.debug("{} onItemCreate", tabName);
        // Newly attached video item views get this controller as their visibility listener.
        for (VideoPlayerView videoView : OptionalUtils.keepNullableType(view, VideoPlayerView.class).asSet()) {
            videoView.setOnVisibleListener(FeedVideoController.this);
        }
    }

    @Override
    public final void onItemDetached(int pos, View view) {
        LOG.debug("{} onItemDetached pos: {}", tabName, pos);
        // A detached item is handled like a view that became invisible.
        handleViewDetached(view);
    }

    /**
     * Created once per controller and set on each player tryStartPlay binds; stopPlayback removes
     * them again.
     */
    private final PlayerListenerRegistry.StateListener stateListener = new PlayerStateListener();
    private final PlayerListenerRegistry.InfoListener infoListener = new PlayerInfoListener();

    /**
     * Starts out empty, so onChanged skips the overflow callback until a callback is set.
     */
    WeakReference<ToggleCallback> listenerRef = new WeakReference<ToggleCallback>(null);

    /**
     * Exposed for registration on the recycler view; nothing in this class adds it.
     */
    final RecyclerView.OnScrollListener scrollListener = new FeedScrollListener();

    private final MixpanelTracker viewTracker = new MixpanelTracker();
}
