/*
 * Gathers the settings shared by every renderer builder, and subclasses choose which
 * MediaRendererBuilder to create from them. build rejects a missing user agent or URL, fills in a
 * main-looper handler and a fresh TrackSelectionSource when none were set, and only then calls
 * createRendererBuilder.
 */
package com.ralvera;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.ImmutableMap;

public abstract class PlayerBuilder {

    final Context context;
    TrackSelectionSource eventListener;
    Handler handler;
    String userAgent;
    Uri url;
    ImmutableMap<String, String> headers;
    /**
     * HlsRendererBuilder reads this value as its bitrate cap.
     */
    long startPosition;

    public PlayerBuilder(Context context) {
        this.context = context;
    }

    protected abstract MediaRendererBuilder<? extends RendererBuilderCallback>
            createRendererBuilder();

    public final MediaRendererBuilder build() {
        if (userAgent == null) {
            throw new IllegalArgumentException("UserAgent must not be null.");
        }
        if (url == null) {
            throw new IllegalArgumentException("Url must not be null.");
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (eventListener == null) {
            eventListener = new TrackSelectionSource();
        }
        return createRendererBuilder();
    }
}
