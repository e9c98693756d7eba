/*
 * A full-screen player screen that observes a shared PlayerTrackingController and attaches the
 * player's video surface while resumed. In portrait it shows the expanded player under a divider.
 * In landscape it shows an overlay player, and hides the system UI through immersive mode three
 * seconds after the last interaction. onResume gets the controller, registers as observer,
 * attaches the surface and lays out; onPause detaches and unregisters in reverse. Player updates
 * are posted to the executor, where the screen closes on IDLE and a spinner replaces the video
 * while PREPARING.
 */
package com.ralvera.android.ui.music;

import android.os.Build;
import com.ralvera.utils.observers.Observer;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.playertools.service.MediaPlayerService;
import com.ralvera.android.ui.music.view.ExpandedMediaPlayer;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.AndroidHelpers;
import com.ralvera.AnalyticsEvents;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ObjectHelper;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayerTrackingController;
import com.ralvera.SystemBars;
import com.ralvera.ViewUtils;
import com.ralvera.WiperClient2;
import com.ralvera.client.media.MediaItem;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedPlayerActivity extends WiperActivity
        implements Observer {
    private static final Logger LOG = LoggerFactory.getLogger(ExpandedPlayerActivity.class);

    /**
     * These view fields stay null here; ExpandedPlayerActivity_ assigns them in onViewChanged once
     * setContentView runs in its onCreate.
     */
    protected ViewGroup videoSurface;

    protected ProgressBar spinner;

    protected ExpandedMediaPlayer expandedPlayer;

    protected ExpandedMediaPlayer overlayPlayer;

    protected RelativeLayout parentLayout;

    protected View divider;

    /**
     * Taken from the application in the constructor and used both to post state updates and to
     * schedule the delayed hide.
     */
    protected final MainThreadExecutor executor;

    /**
     * Holds the one pending hide task; scheduleHideUi cancels it before scheduling a new one.
     */
    private ScheduledFuture<?> hideUiFuture;

    /**
     * Present only between onResume finding a texture view on the player's service and onPause
     * releasing it.
     */
    private Optional<TextureView> textureView = Optional.absent();

    /**
     * Fetched in the first onResume and kept across later pause and resume cycles.
     */
    Optional<PlayerTrackingController> player = Optional.absent();

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public final void run() {
            // Orientation is checked again when the task runs, since the screen may have rotated
            // during the delay.
            if (AndroidHelpers.isLandscape(ExpandedPlayerActivity.this)) {
                SystemBars.setImmersiveMode(parentLayout, false);
            }
        }
    };

    private final Runnable playerStateTask = new Runnable() {
        @Override
        public final void run() {
            // Iterating asSet runs the body once when a player is present and not at all
            // otherwise.
            for (PlayerTrackingController player : ExpandedPlayerActivity.this.player.asSet()) {
                // An IDLE player closes the screen, and the return skips the menu and spinner
                // updates.
                if (MediaPlayerState.IDLE.equals(player.getPlayerState())) {
                    finish();
                    return;
                }

                invalidateOptionsMenu();
                // Spinner and texture view get opposite visibility: PREPARING shows the spinner
                // and hides the video, any other state does the reverse.
                boolean preparing = (ExpandedPlayerActivity.this.player.isPresent() && ObjectHelper.areEqual(ExpandedPlayerActivity.this.player.get().getPlayerState(), MediaPlayerState.PREPARING));
                ViewUtils.setVisibleOrGone(spinner, preparing);
                for (TextureView textureView : ExpandedPlayerActivity.this.textureView.asSet()) {
                    ViewUtils.setVisibleOrGone(textureView, !preparing);
                }
            }
        }
    };

    public ExpandedPlayerActivity() {
        executor = WiperApplication.getInstance().getExecutor();
    }

    private void applyNavigationBarPadding(boolean enabled) {
        // Right padding is the navigation bar width only when enabled and the device has a
        // navigation bar; otherwise it is 0.
        boolean pad = enabled && SystemBars.hasNavigationBar(this);
        overlayPlayer.setPadding(0, 0, (pad ? SystemBars.getNavigationBarWidth(this) : 0), 0);
    }

    private boolean isFavorite() {
        // Expects player to be present, since player.get() runs before the zip; returns the
        // favorite flag of the current item, or false when there is no current item.
        for (ImmutablePair<PlayerTrackingController, MediaItem> pair : OptionalUtils.zipOptionals(player, player.get().getCurrentItem()).asSet()) {
            return WiperMedia.isFavorite(pair.right);
        }
        return false;
    }

    private void updateLayout() {
        scheduleHideUi();

        boolean portrait = !AndroidHelpers.isLandscape(this);

        // In portrait the top padding is action bar height plus status bar height, so content
        // starts below both; in landscape it is 0.
        parentLayout.setPadding(0,
                portrait ? (SystemBars.getActionBarHeight(this) + SystemBars.getStatusBarHeight(this)) : 0,
                0, 0);
        ViewUtils.setVisibleOrGone(divider, portrait);
        ViewUtils.setVisibleOrGone(expandedPlayer, portrait);
        ViewUtils.setVisibleOrGone(overlayPlayer, !portrait);

        // Portrait sets fullscreen, clears navigation-bar padding and refreshes the expanded
        // player; landscape refreshes only the overlay player.
        if (portrait) {
            SystemBars.setFullscreen(parentLayout);
            applyNavigationBarPadding(false);
            expandedPlayer.scheduleRefresh();
        } else {
            overlayPlayer.scheduleRefresh();
        }
    }

    @Override
    public final void handleUpdate(Object message) {
        // The state work is posted through the executor instead of running inside the observer
        // callback.
        executor.execute(playerStateTask);
    }

    protected final void scheduleHideUi() {
        // Cancelling first leaves at most one pending hide; in portrait nothing new is scheduled,
        // so the cancel only clears an old timer.
        if (hideUiFuture != null) {
            hideUiFuture.cancel(true);
        }

        if (AndroidHelpers.isLandscape(this)) {
            // Fires hideControlsTask 3000 ms from now, so each interaction in landscape restarts
            // the countdown.
            hideUiFuture = executor.schedule(hideControlsTask, 3000, TimeUnit.MILLISECONDS);
        }
    }

    protected final void toggleFavorite() {
        for (ImmutablePair<PlayerTrackingController, MediaItem> pair : OptionalUtils.zipOptionals(player, player.get().getCurrentItem()).asSet()) {
            // Removes the item if it is a favorite and adds it otherwise; the menu is refreshed on
            // success, and the event is tracked either way.
            if (isFavorite()) {
                MediaItem media = pair.right;
                if (media != null) {
                    if (WiperMedia.removeFromFavorites(media)) {
                        invalidateOptionsMenu();
                    }
                    trackEvent(AnalyticsEvents.songUnfavorited(Properties.SongUnfavoritedFrom.FROM_FULL_SCREEN_PLAYER));
                }
            } else {
                MediaItem media = pair.right;
                if (media != null) {
                    if (WiperMedia.addToFavorites(media)) {
                        invalidateOptionsMenu();
                    }
                    trackEvent(AnalyticsEvents.songFavorited(Properties.SongFavoritedFrom.FULL_SCREEN_PLAYER, media));
                }
            }
        }
        // Refreshes the menu even when no player item was found or the change failed, so the icon
        // matches the stored state.
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The action bar is shown again on rotation because the landscape visibility listener may
        // have hidden it.
        getSupportActionBar().show();
        updateLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(android.R.color.black));
        }

        // visibilityListener is set by its field initializer during construction, so it is
        // non-null by the time onCreate runs.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LOG.debug("player: {}", player);
        // Only runs when both a player and a texture view are held; it detaches the surface,
        // releases keep-screen-on and clears textureView so onResume looks it up again.
        for (ImmutablePair<PlayerTrackingController, TextureView> pair : OptionalUtils.zipOptionals(player, textureView).asSet()) {
            ViewUtils.setVisibleOrGone(pair.right, true);
            videoSurface.setKeepScreenOn(false);

            PlayerTrackingController player = pair.left;
            ViewGroup view = videoSurface;
            for (MediaPlayerService service : player.service.asSet()) {
                service.playerController.detachSurface(view);
            }
            textureView = Optional.absent();
        }

        // Unregisters so player updates stop reaching this screen while paused; onResume adds the
        // observer back.
        for (PlayerTrackingController player : this.player.asSet()) {
            player.removeObserver(this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The favorite icon follows isFavorite each time the menu is prepared, which the
        // invalidateOptionsMenu calls trigger.
        menu.findItem(R.id.menu_favorite)
            .setIcon(isFavorite() ? R.drawable.ic_favorite_orange : R.drawable.ic_favorite_grey);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The controller is created only once and reused on later resumes.
        if (!player.isPresent()) {
            PlayerTrackingController controller = PlayerTrackingController.getInstance(this);
            player = Optional.of(controller);
        }

        player.get().addObserver(this);

        LOG.debug("player: {}", player);
        // Runs only when the player's service is present and yields a texture view; the surface is
        // attached and the screen kept on while the video shows.
        for (ImmutablePair<PlayerTrackingController, TextureView> pair : OptionalUtils.zipOptionals(player, player.get().service.transform(MediaPlayerService.textureViewAccessor)).asSet()) {
            ViewUtils.setVisibleOrGone(pair.right, true);
            textureView = Optional.<TextureView> of(pair.right);

            PlayerTrackingController player = pair.left;
            ViewGroup view = videoSurface;
            for (MediaPlayerService service : player.service.asSet()) {
                service.playerController.attachSurface(view);
            }
            videoSurface.setKeepScreenOn(true);
        }

        // The overlay player's header is hidden on each resume.
        ViewUtils.setVisibleOrGone(overlayPlayer.headerView, false);
        updateLayout();
    }

    final class SystemUiVisibilityListener
            implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public final void onSystemUiVisibilityChange(int visibility) {
            // Acts only in landscape; visible means the HIDE_NAVIGATION bit is clear, so a
            // visibility of 0 pads for the navigation bar, enables the overlay controls, shows the
            // action bar and restarts the 3 second hide timer.
            if (AndroidHelpers.isLandscape(ExpandedPlayerActivity.this)) {
                boolean visible = ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
                applyNavigationBarPadding(visible);
                overlayPlayer.setEnabledAll(visible);

                if (visible) {
                    getSupportActionBar().show();
                    scheduleHideUi();
                } else {
                    getSupportActionBar().hide();
                }
            }
        }
    }

    private final SystemUiVisibilityListener visibilityListener = new SystemUiVisibilityListener();



}
