/*
 * Adds focus handling to the playlist player. While it is registered, every state change to
 * PLAYING or PREPARING asks FocusHelper for audio and phone focus, and focus events pause or
 * resume playback. setFocusHandler must run first, because it creates the FocusHelper and
 * subscribes PlayerStateHandler; removeFocusHandler unsubscribes the handler. A focus loss stores
 * PAUSED_BY_FOCUS, so regaining focus resumes only playback that focus paused, not a user pause.
 */
package com.ralvera.android.app.wipermedia.playertools.mediaplayer;

import android.content.Context;

import com.ralvera.android.app.wipermedia.playertools.audiofocus.FocusHelper;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.Focusable;
import com.ralvera.android.app.wipermedia.playertools.service.interfaces.ServicePlayerCommands;
import com.ralvera.utils.observers.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FocusableMediaPlayer extends PlaylistMediaPlayerImpl {

	private static final Logger log = LoggerFactory.getLogger(FocusableMediaPlayer.class);

	private final FocusHandler 			focusHandler;
	private final PlayerStateHandler	playerStateHandler;
	private FocusHelper 				focusHelper;


	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	public FocusableMediaPlayer() {

		super();
		focusHandler = new FocusHandler();
		playerStateHandler = new PlayerStateHandler();
	}


	////////////////////////////////////////////////////////////////////////////
	// Public methods, getters / setters, inherited methods
	////////////////////////////////////////////////////////////////////////////
	public void setFocusHandler(Context context) {
		
		// The helper is assigned before the observer is added, so handleUpdate never sees it as
		// null.
		focusHelper = new FocusHelper(context, focusHandler);
		this.addObserver(playerStateHandler);
	}

	public void removeFocusHandler() {
		
		this.removeObserver(playerStateHandler);
	}


	////////////////////////////////////////////////////////////////////////////
	// Nested (inner and another) classes
	////////////////////////////////////////////////////////////////////////////
	private class FocusHandler implements Focusable {
		
		@Override
		public void focusGained() {
			
			// A user pause leaves the state at PAUSED, so it is not undone when focus comes back.
			if (getState() == MediaPlayerState.PAUSED_BY_FOCUS) {
				FocusableMediaPlayer.this.play();
			}
		}
		
		@Override
		public void focusLost() {
			
			if (getState() == MediaPlayerState.PLAYING) {
				FocusableMediaPlayer.this.pause();
				// pause first sets PAUSED, and this line overwrites it so focusGained can tell
				// that the pause came from a focus loss.
				setState(MediaPlayerState.PAUSED_BY_FOCUS);
			}
		}
	}

	private class PlayerStateHandler implements Observer<ServicePlayerCommands> {

		@Override
		public void handleUpdate(ServicePlayerCommands updatedObject) {

			// This runs on every such notification, so focus is requested again for each new track
			// that starts preparing.
			if (updatedObject.getState() == MediaPlayerState.PLAYING 
				|| updatedObject.getState() == MediaPlayerState.PREPARING) {
                focusHelper.requestFocusAndSetListeners();
			}
		}
	}
}
