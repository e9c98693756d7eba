/*
 * Wraps a PlaybackEngine and puts a renderer-building stage in front of the engine's own playback
 * states. rendererBuildingState starts at 1; prepareRenderers sets it to 2 and asks
 * rendererBuilder to build renderers into eventListener, and an engine error sets it back to 1.
 * getPlaybackState merges this stage with the engine state. notifyStateChanged tells listeners
 * only when playWhenReady or that merged state differs from the values last sent. rendererBuilder
 * must be set before prepareRenderers is called.
 */
package com.ralvera;

import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.TrackRenderer;

import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoPlaybackController implements PlaybackEngine.EventListener {
	public final PlaybackEngine player;
	private final PlaybackEngineControl playerMessenger;
	public final CopyOnWriteArrayList<Listener> listeners;
	
	private boolean lastPlayWhenReady;
	private int lastState;
	
	public int rendererBuildingState;
	
	public static interface Listener {
		void onError(Exception e);
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}
	
    public RendererBuilderCallback eventListener;
    TrackRenderer videoRenderer;
    public MediaRendererBuilder rendererBuilder;
    public Surface surface;
    
    
	public VideoPlaybackController() {
		
		eventListener = new RendererBuilderCallback();
		eventListener.player = this;
		
		player = new DefaultPlaybackEngine();
		player.addListener(this);
		
		playerMessenger = new PlaybackEngineControl(player);
		
		listeners = new CopyOnWriteArrayList<Listener>();
		// Starts at 1 to match the initial building state, so the first notification fires only on
		// an actual change.
		lastState = 1;
		
		rendererBuildingState = 1;
		player.initialize();
	}
	
	public final void prepareRenderers() {
		// In state 3 the engine is stopped before renderers are rebuilt.
		if (this.rendererBuildingState == 3) {
			this.player.stop();
		}
		
		// Cancels any build in progress and drops the old renderers before the state moves to 2,
		// so listeners see the rebuilding state before the build starts.
		this.rendererBuilder.cancel();
		this.eventListener.audioRenderer = null;
		this.videoRenderer = null;
		
		this.rendererBuildingState = 2;
		notifyStateChanged();
		
		this.rendererBuilder.buildRenderers(this.eventListener);
	}
	
	/**
	 * Does nothing until a video renderer exists; a null surface takes the surface off the
	 * renderer. True pushes the surface with the blocking call.
	 */
	public final void updateSurface(boolean blocking) {
		if (videoRenderer == null)
			return;
		
		if (blocking) {
			player.pushSurfaceBlocking(videoRenderer, surface);
		} else {
			player.pushSurface(videoRenderer, surface);
		}
	}
	
	public final void stopPlayer() {
		this.player.stop();
	}
	
	public final void setSurface(Surface surface) {
		this.surface = surface;
		updateSurface(false);
	}
	
	@Override
	public final void onPlaybackChanged() {
		notifyStateChanged();
	}
	
	
	@Override
	public final void onPlayerError(ExoPlaybackException error) {
		// An engine error drops back to state 1, so getPlaybackState reports the engine's own
		// state again.
		this.rendererBuildingState = 1;
        
		for (Listener listener : listeners) {
			listener.onError(error);
		}
	}
	
	public final void setPlayWhenReady(boolean playWhenReady) {
		player.setPlayWhenReady(playWhenReady);
	}
	
	public final long getCurrentPosition() {
		return player.getCurrentPosition();
	}
	
	public final void seekTo(long positionMs) {
		player.seekTo(positionMs);
	}
	
	public final boolean getPlayWhenReady() {
		return player.getPlayWhenReady();
	}
	
	public final int getPlaybackState() {
	    // reports 2 while state 2 is set, and while the engine is still idle (1) in state 3
	    int s = rendererBuildingState;
        if (s != 2) {
            s = player.getPlaybackState();
            
            // For example, state 3 with the engine idle at 1 reports 2, while the engine at 3
            // reports 3.
            if (this.rendererBuildingState == 3 && s == 1) {
                s = 2;
            }
        }
        
        return s;
	}
	
	final void notifyStateChanged() {
		boolean playWhenReady = this.player.getPlayWhenReady();
		int playbackState = getPlaybackState();
		
        // Duplicate notifications are suppressed. The copy-on-write list lets a listener be added
        // or removed during dispatch without breaking the loop.
        if (this.lastPlayWhenReady != playWhenReady || this.lastState != playbackState) {
	        for (Listener listener : listeners) {
	            listener.onStateChanged(playWhenReady, playbackState);
	        }
	        lastPlayWhenReady = playWhenReady;
	        lastState = playbackState;
        }
	}
}
