/*
 * Reports listening time to MixPanel. play and playNewSource stamp the playback start time, and
 * each way out of playing (pause, stop, next, previous or completion) sends the elapsed seconds
 * for the current track before delegating.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import android.content.Context;

import com.ralvera.android.app.MixPanel;

import java.util.Date;

public class MixPanelTrackablePlayer extends FocusableMediaPlayer {

	private final 	MixPanel.TrackingSupport trackingSupport;
	private 		long 					 startPlaybackTime;
	
	public MixPanelTrackablePlayer(Context context) {
		trackingSupport = new MixPanel.TrackingSupport();
        trackingSupport.onCreated(context.getApplicationContext());
	}
	
	@Override
	public boolean playNewSource(String url) {
		
		startPlaybackTime = getCurrentTimestamp();
		return super.playNewSource(url);
	}
	
	@Override
	public void stop() {
		
		sendDuration();
		super.stop();
	}
	
	@Override
	public void pause() {
		
		sendDuration();
		super.pause();
	}
	
	@Override
	public void play() {
		
		startPlaybackTime = getCurrentTimestamp();
		super.play();
	}
	
	@Override
	public void next() {
		
		sendDuration();
		super.next();
	}
	
	@Override
	public void previous() {
		
		sendDuration();
		super.previous();
	}
	
	@Override
	protected void onPlayerCompletion() {
		
		sendDuration();
		super.onPlayerCompletion();
	}
	
	
	private void sendDuration() {
		
		// Only a PLAYING state is reported, and the callers run this before super, so the state is
		// still PLAYING when pause or stop checks it.
		if (MediaPlayerState.PLAYING.equals(getState())) {
			track(MixPanel.Event.LISTENING_DURATION(MixPanel.Event.Duration.of(getPlaybackDuration()), getCurrentTrack()));
		}
	}
	
	private long getCurrentTimestamp() {
		return new Date().getTime();
	}

	private long getPlaybackDuration() {

		// Counts whole seconds, truncated: for example, 2999 ms since the last start gives 2.
		return (getCurrentTimestamp() - startPlaybackTime) / 1000;
	}

	private void track(MixPanel.Event event) {
		
		trackingSupport.track(event);
        // Each event is flushed right after it is queued.
        trackingSupport.flushEvents();
    }
}
