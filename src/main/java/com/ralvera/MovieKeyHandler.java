/*
 * Holds the presenter and a weak activity reference for media-key handling on the movie screen,
 * and sorts Android key codes into media keys and other keys.
 */
package com.ralvera;

import android.view.KeyEvent;

import com.ralvera.android.ui.movie.activity.MovieActivity;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;

/** Media key handling for the movie screen */
public class MovieKeyHandler {
    /** SLF4J */
    public static final Logger log = Loggers.getLogger(MovieKeyHandler.class, Markers.player);
    /** Weak Reference to Activity to execute actions on events **/
    public final WeakReference<MovieActivity> activityRef;

    public final MoviePresenter presenter;

    public MovieKeyHandler(MoviePresenter presenter, WeakReference<MovieActivity> activityRef) {
        this.presenter = presenter;
        this.activityRef = activityRef;
    }

    /**
     * Plain alias of isMediaKeyCode.
     */
    public static boolean isMediaKey(int keyCode) {
        return MovieKeyHandler.isMediaKeyCode(keyCode);
    }

    /**
     * True for the headset hook and the previous, next, play/pause, play and pause media keys; any
     * other code, including stop or fast forward, returns false.
     */
    public static boolean isMediaKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return true;
        }
        return false;
    }
}
