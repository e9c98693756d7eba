/*
 * Compact player bar on top of BaseGuiPlayer that mirrors the shared player's state. While the
 * player is PREPARING, a spinner stands in for the play/pause button, and show is passed false
 * only when the state is IDLE. The same two checks run at setup and on each player update, so both
 * paths must stay alike. Play/pause, next and shuffle clicks first run the base handling and then
 * log a MixPanel event tagged FROM_PERSISTENT, and expand opens the expanded player screen.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.activity.ExpandedPlayerActivity_;
import com.ralvera.android.utils.Android;
import com.ralvera.client.media.MediaItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentMediaPlayer extends BaseGuiPlayer {

	private static final Logger log = LoggerFactory.getLogger(PersistentMediaPlayer.class);
	protected ImageButton close;
	protected ProgressBar spinner;
	/**
	 * Kept so that expand can start the expanded player activity.
	 */
	private final Context context;

	public PersistentMediaPlayer(Context context) {
		super(context);
		this.context = context;
	}

	public PersistentMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PersistentMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void initMediaPlayerState() {
		super.initMediaPlayerState();
		showLoadingProgress(MediaPlayerState.PREPARING.equals(mediaPlayer.getState()));
		show(! MediaPlayerState.IDLE.equals(mediaPlayer.getState()));
	}

	protected void CloseClicked() {
		mediaPlayer.stop();
	}

	@Override
	protected void playPauseClicked() {
		super.playPauseClicked();
		// isPlaying is read after the base toggle, so it holds the new state: now playing logs
		// SONG_PLAYED, now paused logs SONG_PAUSED.
		if (isPlaying()) {
			MediaItem mediaItem = mediaPlayer.getCurrentTrack();
			if (mediaItem != null) {
				track(MixPanel.Event.SONG_PLAYED(MixPanel.Event.SongPlayed.FROM_PERSISTENT, mediaItem,
						mediaPlayer.isShuffle()));
			}
		} else {
			track(MixPanel.Event.SONG_PAUSED(MixPanel.Event.SongPaused.FROM_PERSISTENT));
		}
	}

	@Override
	protected void nextClicked() {
		super.nextClicked();
		track(MixPanel.Event.SONG_SKIPPED_FWD(MixPanel.Event.SongSkipped.FROM_PERSISTENT));
	}

	@Override
	protected void shuffleClicked() {
		super.shuffleClicked();
		track(MixPanel.Event.SONG_SHUFFLE(MixPanel.Event.SongShuffle.FROM_PERSISTENT));
	}

	/**
	 * The spinner and the pause button are never visible together: passing true turns the spinner
	 * on and the pause button off.
	 */
	protected void showLoadingProgress(boolean show) {
		Android.setViewVisible(spinner, show);
		Android.setViewVisible(mediaPause, !show);
	}

	protected void expand() {
		Intent intent = new Intent(context, ExpandedPlayerActivity_.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing expanded player back to the top and clears
		// the activities above it, instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void updatePlayButtonState(boolean isPlaying){
		mediaPause.setImageResource(isPlaying? R.drawable.ic_pause_white : R.drawable.ic_play_white);
	}

	@Override
	public void handlePlayerUpdate() {
		super.handlePlayerUpdate();
		showLoadingProgress(MediaPlayerState.PREPARING.equals(mediaPlayer.getState()));
		show(!MediaPlayerState.IDLE.equals(mediaPlayer.getState()));
	}
}
