/*
 * Shows the shared media player full screen. On resume it observes the player and places the
 * player's video TextureView in the frame; on pause it takes the view out and stops observing.
 * Player notifications are moved onto the UI executor. There an IDLE state closes the screen, and
 * any other state refreshes the favourite icon and the buffering spinner. Orientation picks the
 * controls: portrait shows the expanded player under a divider, and landscape shows the overlay
 * and switches to immersive mode after HIDING_TIMEOUT. A system UI listener brings the bars and
 * overlay back when they are revealed.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.ExpandedMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.MainThreadExecutor;
import com.ralvera.SystemBars;
import com.ralvera.client.WiperClient;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedPlayerActivity extends WiperActivity implements Observer<ObservableMediaPlayer> {

	/**
	 * Delay in milliseconds, since it is scheduled with TimeUnit.MILLISECONDS, so 3000 hides the
	 * landscape bars after three seconds.
	 */
	public static final int HIDING_TIMEOUT = 3000;
	private static final Logger log = LoggerFactory.getLogger(ExpandedPlayerActivity.class);
	protected final MainThreadExecutor uiExecutor = WiperApplication.getInstance().getExecutor();
	private final Runnable hideActionBar = new Runnable() {
		@Override
		public void run() {
			// Orientation is checked again at run time because it may have changed while the task
			// was waiting.
			if (Android.isLandscape(getApplicationContext())) {
				SystemBars.setImmersiveMode(parentLayout, false);
			}
		}
	};
	/**
	 * Posted to uiExecutor from handleUpdate, so the finish, menu and view changes run on the main
	 * thread whichever thread notified the observer.
	 */
	private final Runnable handlePlayerUpdateTask = new Runnable() {
		@Override
		public void run() {
			if (MediaPlayerState.IDLE.equals(mediaPlayer.getState())) {
				finish();
			} else {
				invalidateOptionsMenu();
				showSpinnerIfNeeded();
			}
		}
	};
	protected FrameLayout videoSurface;
	protected ProgressBar spinner;
	protected RelativeLayout parentLayout;
	protected ExpandedMediaPlayer expandedPlayer;
	protected ExpandedMediaPlayer overlayPlayer;
	protected View divider;
	private ObservableMediaPlayer mediaPlayer;
	private TextureView videoView;
	/**
	 * The pending hide is held so that a new schedule can cancel it; it stays null until the first
	 * landscape schedule.
	 */
	private ScheduledFuture<?> hideActionBarTask;
	private final SystemUiVisibilityChangeListener systemUiVisibilityChangeListener = new SystemUiVisibilityChangeListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.ic_youtube_grey);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

		final View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		connectToPlayer();
	}

	@Override
	protected void onPause() {
		// The video view is taken out of the frame on pause so that onResume can add it again; a
		// view that still had a parent could not be added.
		detachVideoSurface();
		mediaPlayer.removeObserver(this);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The action bar is shown again before the new layout is applied, because landscape mode
		// may have hidden it.
		getActionBar().show();
		adjustScreenOrientation();
	}

	/**
	 * Any pending hide is cancelled first, so each call restarts the three-second countdown. In
	 * portrait nothing new is scheduled, so a turn to portrait drops a pending hide.
	 */
	protected void scheduleSystemUIHiding() {
		if (hideActionBarTask != null) {
			hideActionBarTask.cancel(true);
		}

		if (Android.isLandscape(getApplicationContext())) {
			hideActionBarTask = uiExecutor.schedule(hideActionBar, HIDING_TIMEOUT, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// This runs again after each invalidateOptionsMenu call, so the icon tracks the current
		// track's favourite status.
		menu.findItem(R.id.menu_favorite).setIcon(isCurrentTrackFavorite() ? R.drawable.ic_favorite_orange : R.drawable.ic_favorite_grey);
		return super.onPrepareOptionsMenu(menu);
	}

	protected void homeClicked() {
		finish();
	}

	protected void shareClicked() {
		final MediaItem currentTrack = mediaPlayer.getCurrentTrack();
		final List<MediaItem> mediaItemList = new ArrayList<>();
		// The single current track is wrapped in a list, which is the form ShareWithActivity.show
		// takes.
		mediaItemList.add(currentTrack);
		ShareWithActivity.show(ExpandedPlayerActivity.this,
			MixPanel.Event.SongStartedFrom.FROM_FULL_SCREEN_PLAYER,
			ContactsFragment.ViewType.SHARE_MUSIC,
			mediaItemList);
	}

	protected void favoriteClicked() {
		if (mediaPlayer != null) {
			if (isCurrentTrackFavorite()) {
				removeFavorite(mediaPlayer.getCurrentTrack());
			} else {
				addFavorite(mediaPlayer.getCurrentTrack());
			}
		}
		// The menu is refreshed even when there is no player.
		invalidateOptionsMenu();
	}

	private void connectToPlayer() {
		if (mediaPlayer == null) {
			// The player instance is looked up once and kept across pauses. The observer is added
			// on every resume, matching its removal in onPause.
			mediaPlayer = TrackableMediaPlayer.getInstance(this);
		}
		mediaPlayer.addObserver(this);
		attachVideoSurface();
		overlayPlayer.hideTrackTitle();

		adjustScreenOrientation();
	}

	private boolean isCurrentTrackFavorite() {
		final WiperClient client = WiperApplication.getInstance().getWiperClient();
		// Gives false when there is no player, no current track or no client.
		return mediaPlayer != null
			&& mediaPlayer.getCurrentTrack() != null
			&& client != null && client.getMedia().isFavourite(mediaPlayer.getCurrentTrack());
	}

	private void attachVideoSurface() {
		videoView = mediaPlayer.getVideoView();
		if (videoView != null) {
			videoSurface.addView(videoView);
			videoSurface.setKeepScreenOn(true);
		}
	}

	private void showSpinnerIfNeeded() {
		// While the player is PREPARING the spinner is shown and the video is hidden; in every
		// other state it is the other way round.
		Android.setViewVisible(spinner, MediaPlayerState.PREPARING.equals(mediaPlayer.getState()));
		if (videoView != null) {
			Android.setViewVisible(videoView, !MediaPlayerState.PREPARING.equals(mediaPlayer.getState()));
		}
	}

	private void detachVideoSurface() {
		if (videoView != null) {
			// Visibility is restored before removal, so a view hidden during PREPARING is not
			// hidden when it is attached again.
			Android.setViewVisible(videoView, true);
			videoSurface.setKeepScreenOn(false);
			videoSurface.removeView(videoView);
		}
	}

	private void adjustScreenOrientation() {
		scheduleSystemUIHiding();

		final boolean isPortrait = !Android.isLandscape(getApplicationContext()) ? true : false;
		// Portrait gets a top padding equal to the action bar height, so content starts below the
		// bar; landscape has no padding.
		parentLayout.setPadding(0, isPortrait ? SystemBars.getActionBarHeight(this) : 0, 0, 0);

		toggleMediaControllerVisibility(isPortrait);
	}

	@Override
	public void handleUpdate(ObservableMediaPlayer updatedObject) {
		uiExecutor.execute(handlePlayerUpdateTask);
	}

	/**
	 * A true flag means portrait: the divider and expanded player are shown, the overlay is hidden
	 * and its right padding is reset. A false flag shows only the overlay and starts its progress
	 * display.
	 */
	private void toggleMediaControllerVisibility(final boolean flag) {
		Android.setViewVisible(divider, flag);
		Android.setViewVisible(expandedPlayer, flag);
		Android.setViewVisible(overlayPlayer, !flag);

		if (flag) {
			SystemBars.setFullscreen(parentLayout);
			fitControls(false);
			expandedPlayer.startShowProgress();
		} else {
			overlayPlayer.startShowProgress();
		}
	}

	protected void addFavorite(MediaItem mediaItem) {
		if (WiperMedia.addToFavourite(mediaItem)) {
			invalidateOptionsMenu();
		}
		track(MixPanel.Event.SONG_FAVORITED_FROM(MixPanel.Event.SongFavoritedFrom.FULL_SCREEN_PLAYER, mediaItem));
	}

	protected void removeFavorite(MediaItem mediaItem) {
		if (WiperMedia.removeFromFavourite(mediaItem)) {
			invalidateOptionsMenu();
		}
		track(MixPanel.Event.SONG_UNFAVORITED_FROM(MixPanel.Event.SongUnfavoritedFrom.FROM_FULL_SCREEN_PLAYER));
	}

	/**
	 * Right padding is added only when adjust is true and the device has a navigation bar. For
	 * example, adjust true with a bar of width w gives padding w; every other case gives 0.
	 */
	private void fitControls(boolean adjust) {
		final boolean needCorrection = adjust && SystemBars.hasNavigationBar(this);
		overlayPlayer.setPadding(0, 0, needCorrection ? SystemBars.getNavigationBarWidth(this) : 0, 0);
	}

	private class SystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {

		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			if (Android.isLandscape(getApplicationContext())) {
				// The flag being absent means the navigation bar is on screen, so the value is
				// true when the bars are visible; then the overlay and action bar
				// are shown and hiding is scheduled again.
				final boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
				fitControls(visible);
				overlayPlayer.show(visible);
				if (visible) {
					getActionBar().show();
					scheduleSystemUIHiding();
				} else {
					getActionBar().hide();
				}
			}
		}
	}

}
