/*
 * Full-screen player view built on BaseGuiPlayer that shows elapsed and total time, a progress bar
 * scaled 0 to 1000 with buffering as secondary progress, and play, skip, shuffle and repeat
 * buttons whose enabled state and icons follow the player controller. Progress advances through
 * updateHandler: each message 1 updates the bar and posts another 100 ms later while autoUpdate is
 * on, the view is shown and the player is not IDLE. When any of those fails the loop ends until
 * updateUi, onSeekStopped or scheduleRefresh posts again. Seeking turns autoUpdate off so the loop
 * does not fight the user's drag.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AnalyticsEvents;
import com.ralvera.OptionalUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.BaseGuiPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.client.media.MediaItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedMediaPlayer extends BaseGuiPlayer {
	protected TextView currentTimeView;
	protected TextView totalTimeView;
	protected ProgressBar progressBar;
	protected ImageButton prevButton;
	protected ImageButton repeatButton;

	private static final Logger logger = LoggerFactory.getLogger(ExpandedMediaPlayer.class);
	/**
	 * False while the user drags the seek bar; updateProgress and the handler loop both do nothing
	 * while it is false.
	 */
	boolean autoUpdate = true;
	/**
	 * Shared by every formatTime call, which resets its zone and pattern each time.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat();
	private final Date currentDate = new Date();
	/**
	 * Created while the view is constructed, so it posts to the looper of the constructing thread.
	 */
	final Handler updateHandler = ExpandedMediaPlayer.UpdateHandler.create(this);

	public ExpandedMediaPlayer(Context context) {
		super(context);
	}

	public ExpandedMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandedMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Formats a millisecond span as a clock reading in UTC, so no local offset is added to the
	 * epoch-based Date. Spans of an hour or more use h:mm:ss and shorter ones mm:ss: 125000 ms
	 * gives 02:05 and 3725000 ms gives 1:02:05.
	 */
	private String formatTime(int ms) {
		this.currentDate.setTime(ms);
		this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.timeFormat.applyPattern(TimeUnit.MILLISECONDS.toHours(ms) > 0L ? "h:mm:ss" : "mm:ss");
		return this.timeFormat.format(this.currentDate);
	}

	/**
	 * Prev and next need both enabledState and playerController.canSkip(). When enabled, the icons
	 * show the live play, shuffle and repeat state (aqua for on) and the total time is refreshed;
	 * when disabled every icon switches to its grey form and the time labels are left as they are.
	 */
	private void updateControls(boolean enabledState) {
		this.pauseButton.setEnabled(enabledState);
		this.repeatButton.setEnabled(enabledState);
		this.shuffleButton.setEnabled(enabledState);
		this.prevButton.setEnabled(enabledState && this.playerController.canSkip());
		this.nextButton.setEnabled(enabledState && this.playerController.canSkip());

		if (enabledState)
			this.totalTimeView.setText(formatTime(this.playerController.getDuration()));

		this.prevButton.setImageResource(enabledState && this.playerController.canSkip()
				? R.drawable.ic_back_white : R.drawable.ic_back_grey);
		this.nextButton.setImageResource(enabledState && this.playerController.canSkip()
				? R.drawable.ic_skip_white : R.drawable.ic_skip_grey);
		if (enabledState) {
			this.pauseButton.setImageResource(this.playerController.isPlaying()
					? R.drawable.ic_pause_white_lg : R.drawable.ic_play_white_lg);
			this.shuffleButton.setImageResource(this.playerController.isShuffle()
					? R.drawable.ic_shuffle_aqua_lg : R.drawable.ic_shuffle_white_lg);
			this.repeatButton.setImageResource(this.playerController.isRepeat()
					? R.drawable.ic_repeat_aqua_lg : R.drawable.ic_repeat_white_lg);
		} else {
			this.pauseButton.setImageResource(R.drawable.ic_play_grey_lg);
			this.shuffleButton.setImageResource(R.drawable.ic_shuffle_grey_lg);
			this.repeatButton.setImageResource(R.drawable.ic_repeat_grey_lg);
		}
	}

	/**
	 * Skipped entirely while autoUpdate is off.
	 */
	private void updateProgress() {
		if (this.autoUpdate) {
			int position = this.playerController.getCurrentPosition();
			int duration = this.playerController.getDuration();
			if (this.progressBar != null) {
				// A duration of 0 or less leaves the primary progress as it was, which also avoids
				// dividing by zero.
				if (0 < duration) {
					// progress bar scale is 0..1000
					long pos = 1000L * position / duration;
					this.progressBar.setProgress((int) pos);
				}
				int percent = this.playerController.getBufferPercent();
				// Multiplying by 10 maps a buffer percentage onto the 1000-step bar, so 40 becomes
				// 400.
				this.progressBar.setSecondaryProgress(percent * 10);
			}
			this.totalTimeView.setText(formatTime(duration));
			this.currentTimeView.setText(formatTime(position));
		}
	}

	@Override
	protected final void refresh() {
		// Sets the 1000-step scale that updateProgress and onSeekProgress both assume, before the
		// first UI update.
		this.progressBar.setMax(1000);
		updateUi();
	}

	/**
	 * Only user drags seek; changes made by code arrive with fromUser false and are ignored. With
	 * a duration of 240000 ms, progress 250 seeks to 60000 ms and shows 01:00.
	 */
	protected final void onSeekProgress(int progress, boolean fromUser) {
		if (fromUser) {
			long newposition =
					((long) this.playerController.getDuration() * progress) / 1000L;
			this.playerController.seekTo((int) newposition);
			this.currentTimeView.setText(formatTime((int) newposition));
		}
	}

	@Override
	public final void setEnabledAll(boolean enabled) {
		super.setEnabledAll(enabled);
		// Posts message 1 so the progress loop restarts if its conditions now hold.
		scheduleRefresh();
	}

	@Override
	protected final void togglePlayback() {
		super.togglePlayback();

		// Checked after the toggle, so isPlaying reflects the new state; a play is logged only
		// when a current item is present, a pause always.
		if (isPlaying()) {
			Optional<MediaItem> mediaItem = this.playerController.getCurrentItem();
			if (mediaItem.isPresent()) {
				logEvent(AnalyticsEvents.songPlayed(Properties.SongPlayed.FROM_FULL_SCREEN_PLAYER,
						mediaItem.get(), this.playerController.isShuffle()));
			}
		} else
			logEvent(AnalyticsEvents.songPaused(Properties.SongPaused.FROM_FULL_SCREEN_PLAYER));
	}

	@Override
	protected final void toggleShuffle() {
		super.toggleShuffle();

		logEvent(AnalyticsEvents.shuffleUsed(Properties.SongShuffle.FROM_FULL_SCREEN_PLAYER));
	}

	@Override
	protected final void skipNext() {
		super.skipNext();

		logEvent(AnalyticsEvents.songSkippedForward(Properties.SongSkipped.FROM_FULL_SCREEN_PLAYER));
	}

	@Override
	protected final void updateUi() {
		// The loop body runs at most once, since asSet holds zero or one activity, and does
		// nothing unless the context gives a WiperActivity that is resumed.
		for (WiperActivity activity : OptionalUtils.ofType(this.getContext(), WiperActivity.class).asSet()) {
			if (activity.resumed) {
				super.updateUi();

				MediaPlayerState state = this.playerController.getState();
				// In ERROR, IDLE or PREPARING, pending ticks are dropped, the controls are
				// disabled and the times and bar are reset to zero. Any other state posts a tick
				// to start the progress loop and enables the controls.
				if ((MediaPlayerState.ERROR.equals(state))
						|| (MediaPlayerState.IDLE.equals(state))
						|| (MediaPlayerState.PREPARING.equals(state))) {
					this.updateHandler.removeMessages(1);
					updateControls(false);
					this.totalTimeView.setText(formatTime(0));
					this.currentTimeView.setText(formatTime(0));
					this.progressBar.setProgress(0);
				} else {
					this.updateHandler.sendEmptyMessage(1);
					updateControls(true);
				}
			}
		}
	}

	/**
	 * Toggles repeat, refreshes the UI and logs that repeat was used.
	 */
	protected final void toggleRepeat() {
		this.playerController.setRepeat(!this.playerController.isRepeat());
		updateUi();

		logEvent(AnalyticsEvents.REPEAT_USED);
	}

	public int getProgress() {
		return this.progressBar.getProgress();
	}

	protected final void onSeekStopped() {
		// autoUpdate has to be restored first, since updateProgress does nothing while it is
		// false.
		this.autoUpdate = true;
		updateProgress();
		updateUi();
		// Restarts the tick loop that onStartTrackingTouch cancelled.
		this.updateHandler.sendEmptyMessage(1);
	}

	public final void scheduleRefresh() {
		this.updateHandler.sendEmptyMessage(1);
	}

	/**
	 * Holds the player directly and runs the progress loop on the handler's looper.
	 */
	static final class UpdateHandler extends Handler {
		private final ExpandedMediaPlayer player;

		private UpdateHandler(ExpandedMediaPlayer player) {
			this.player = player;
		}

		public static ExpandedMediaPlayer.UpdateHandler create(ExpandedMediaPlayer player) {
			return new ExpandedMediaPlayer.UpdateHandler(player);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Message 1 is the only kind handled; when chainUpdate is false no further message is
			// posted and the loop stops.
			if (1 == msg.what) {
				boolean chainUpdate = (this.player.autoUpdate)
						&& (this.player.isShown()) && (!MediaPlayerState.IDLE.equals(this.player.playerController.getState()));

				if (chainUpdate) {
					this.player.updateProgress();
					// Re-posts itself every 100 ms, which gives about ten progress updates per
					// second.
					sendMessageDelayed(obtainMessage(1), 100L);
				}
			}
		}
	}
}
