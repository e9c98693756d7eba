/*
 * Playback controls the player classes share: loading a URL with or without headers, starting,
 * pausing, seeking, stopping, moving the view between containers and releasing.
 */
package com.ralvera;

import android.view.ViewGroup;

import java.util.Map;

public interface MediaControls {

    void release();

    void stop();

    void pause();

    void seekTo(int position);

    boolean load(String url);

    boolean loadWithHeaders(String url, Map<String,String> headers);

    void attachSurface(ViewGroup container);

    void detachSurface(ViewGroup container);

    void prepare();

    void start();

    void close();

}
