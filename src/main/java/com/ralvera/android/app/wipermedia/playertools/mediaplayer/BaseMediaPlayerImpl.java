/*
 * Wraps one Android MediaPlayer and keeps its own state value and a prepared flag beside it.
 * playNewSource resets the player and starts asynchronous preparation; when preparation finishes,
 * onPrepared sets prepared and onPlayerPrepared calls play, so a new source starts by itself. The
 * protected hooks onPlayerError, onPlayerCompletion and onPlayerPrepared, together with setState,
 * are the extension points for subclasses; next and previous do nothing here.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ralvera.android.app.wipermedia.playertools.MediaPlayerEventsManager;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.MediaPlayerEventListener;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.PlayerControl;
import com.ralvera.utils.CodeStyle;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMediaPlayerImpl implements PlayerControl {

	private static final Logger log = LoggerFactory.getLogger(BaseMediaPlayerImpl.class);

	/**
	 * Last percentage reported by the buffering listener; it is reset to 0 for every new source.
	 */
	protected int							bufferPercentage;

	/**
	 * Every change goes through setState, so subclasses that override it see each transition.
	 */
	private MediaPlayerState state = MediaPlayerState.IDLE;
	/**
	 * True only between onPrepared and the next reset; play refuses to start while it is false.
	 */
	private boolean prepared;
	protected final MediaPlayer mediaPlayer;


	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	public BaseMediaPlayerImpl() {

		mediaPlayer = new MediaPlayer();
		// Completion, error and prepared events are handed to an events manager built around
		// PlayerEventListener, while buffering updates use a separate listener that writes
		// bufferPercentage directly.
		MediaPlayerEventsManager mediaPlayerEventsManager = new MediaPlayerEventsManager(new PlayerEventListener());

		mediaPlayer.setOnCompletionListener(mediaPlayerEventsManager);
		mediaPlayer.setOnErrorListener(mediaPlayerEventsManager);
		mediaPlayer.setOnPreparedListener(mediaPlayerEventsManager);
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				onPlayerBuffered(percent);
			}
		});
	}


	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean playNewSource(String sourceUrl) {

		boolean result = false;
		if (StringUtils.isNotEmpty(sourceUrl)) {
			// reset returns the player to the idle state that setDataSource requires, and prepared
			// is cleared so play cannot restart the old source.
			mediaPlayer.reset();
			prepared = false;

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (setDataSource(sourceUrl)) {
				try {
					this.bufferPercentage = 0;
					// Preparation runs asynchronously, so the state becomes PREPARING now and
					// playback starts later from onPrepared.
					mediaPlayer.prepareAsync();
				} catch (IllegalStateException e) {
					// If prepareAsync is rejected, the player is reset and false is returned
					// without moving to PREPARING.
					mediaPlayer.reset();
					return result;
				}
				setState(MediaPlayerState.PREPARING);
				result = true;
			}
		}

		// False covers an empty URL, a data source that could not be set, and a rejected prepare.
		return result;
	}

	@Override
	public void stop() {

		// MediaPlayer.stop is only legal after preparation, so the idle, preparing and error
		// states skip it and go straight to reset.
		if (isActiveState()) {
			mediaPlayer.stop();
		}
		setState(MediaPlayerState.IDLE);
		mediaPlayer.reset();
		prepared = false;
	}

	@Override
	public void pause() {

		// Only a playing player is paused, so a pause while preparing or already paused leaves the
		// state unchanged.
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			setState(MediaPlayerState.PAUSED);
		}
	}

	@Override
	public void play() {

		if(prepared && !MediaPlayerState.ERROR.equals(state) && !mediaPlayer.isPlaying()) {
			// start is called only on a prepared, non-playing player that is not in error.
			mediaPlayer.start();
			setState(MediaPlayerState.PLAYING);
		}
	}

	@Override
	public void next() {
		CodeStyle.noop();
	}

	@Override
	public void previous() {
		CodeStyle.noop();
	}

	@Override
	public void release() {

		mediaPlayer.release();
	}

	////////////////////////////////////////////////////////////////////////////
	// Private utility methods
	////////////////////////////////////////////////////////////////////////////
	private boolean setDataSource(String sourceUrl) {

		boolean result = false;
		try {
			// Both failure kinds are logged and turned into false, so the caller never sees the
			// exception.
			mediaPlayer.setDataSource(sourceUrl);
			result = true;
		} catch (IOException e) {
			log.error("Failed to setDataSource url: {}, e: ", sourceUrl, e);
		} catch (IllegalStateException e) {
			log.error("Failed to setDataSource url: {}, e: ", sourceUrl, e);
		}

		return result;
	}

	private class PlayerEventListener implements MediaPlayerEventListener {

		@Override
		public void onCompletion(MediaPlayer mp) {

			onPlayerCompletion();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			return onPlayerError(what, extra);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {

			// prepared must be set before onPlayerPrepared, because the default hook calls play,
			// which checks it.
			prepared = true;
			onPlayerPrepared();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

			onPlayerBuffered(percent);
		}
	}

	protected boolean onPlayerError(int what, int extra) {

		log.warn("Player error: what: {}, extra: {}", what, extra);
		setState(MediaPlayerState.ERROR);
		// Returning false tells MediaPlayer that the error was not handled, and Android then also
		// calls the completion listener.
		return false;
	}

	protected void onPlayerCompletion() {
		// A finished source moves on through next, which does nothing here and advances the
		// playlist in PlaylistMediaPlayerImpl.
		next();
	}

	protected void onPlayerPrepared() {
		play();
	}

	public boolean isActiveState() {

		// For example, PLAYING and PAUSED count as active, while a player still PREPARING does
		// not.
		return !MediaPlayerState.ERROR.equals(state) && !MediaPlayerState.IDLE.equals(state)
				&& !MediaPlayerState.PREPARING.equals(state);
	}

	protected void setState(MediaPlayerState state) {

		this.state = state;
	}

	private void onPlayerBuffered(int percent) {

		this.bufferPercentage = percent;
	}

	public MediaPlayerState getState() {
		return state;
	}

}
