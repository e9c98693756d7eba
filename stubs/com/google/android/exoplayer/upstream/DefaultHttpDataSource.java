/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Reads over HTTP with the user agent and request properties it is given.
 */
package com.google.android.exoplayer.upstream;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    public final String userAgent;
    public final Map<String, String> requestProperties = new HashMap<>();

    public DefaultHttpDataSource(String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }
}
