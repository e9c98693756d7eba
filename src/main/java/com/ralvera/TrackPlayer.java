package com.ralvera;

import android.view.ViewGroup;

import com.ralvera.utils.observers.Observer;

import java.util.Map;

/**
 * A player of the current track: moves on (next) and back (previous) in its playlist, plays the
 * loaded stream and tells its observers of each change of state.
 */
public interface TrackPlayer extends PlayerStatus, StateSetter {
    void next();

    void previous();

    void stop();

    void pause();

    void start();

    void seekTo(int position);

    boolean load(String url);

    boolean loadWithHeaders(String url, Map<String, String> headers);

    void attachSurface(ViewGroup container);

    void detachSurface(ViewGroup container);

    void release();

    boolean addObserver(Observer<? super PlayerStatus> observer);

    boolean removeObserver(Observer<? super PlayerStatus> observer);

    void notifyObservers();
}
