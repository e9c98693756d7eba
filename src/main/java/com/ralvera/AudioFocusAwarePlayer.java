/*
 * Extends the media item player so that audio focus pauses and resumes playback. A focus loss
 * while PLAYING pauses and marks the state PAUSED_BY_FOCUS, and a later focus gain restarts
 * playback only from that state, so a pause made by the user is not undone by regaining focus.
 * StateObserver requests focus from audioFocus when the state becomes PLAYING and releases it for
 * every state except PREPARING. The constructor does not set audioFocus, so it has to be assigned
 * before the observer gets an update.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFocusAwarePlayer extends MediaItemPlayer {
    public static final Logger focusLogger = LoggerFactory.getLogger(AudioFocusAwarePlayer.class);  
    
    public final class FocusHandler implements FocusListener {
        @Override
        public void onGainFocus() {
            if (getState() == MediaPlayerState.PAUSED_BY_FOCUS) {
                focusLogger.debug("focus is gained");
                start();
            }
        }
        @Override
        public void onLoseFocus() {
            if (getState() == MediaPlayerState.PLAYING) {
                focusLogger.debug("focus is lost");
                pause();
                // Overwrites whatever state pause leaves behind, so onGainFocus can tell a focus
                // pause from any other pause.
                setState(MediaPlayerState.PAUSED_BY_FOCUS);               
            }
        }
    }
    
    
    // requests focus while playing and releases it in any state other than preparing
    public final class StateObserver implements Observer<PlayerStatus> {
        @Override
        public final void handleUpdate(PlayerStatus observable) {            
            if (observable.getState() == MediaPlayerState.PLAYING) {   
                audioFocus.requestFocus();  
            } else if (observable.getState() != MediaPlayerState.PREPARING) {
                audioFocus.releaseFocus();
            }
        }
    }
    
    public final FocusHandler focusListener = new FocusHandler();
    public AudioFocusManager audioFocus;
    public final StateObserver stateObserver = new StateObserver();
    
    
    public AudioFocusAwarePlayer() {
    }
    
}
