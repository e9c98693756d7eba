/*
 * Adds listening-duration analytics to the audio-focus-aware player. load, loadWithHeaders and
 * start record playStartTime. pause, stop, next, previous and onCompletion first report the
 * seconds since that time for the current media item, then run the inherited behaviour. A report
 * is sent only while the state is PLAYING and a media item is current, so a pause made from any
 * other state sends nothing.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.client.media.MediaItem;

import java.util.Date;
import java.util.Map;

public final class TrackingVideoPlayer extends AudioFocusAwarePlayer {
    private final MixpanelTracker analytics = new MixpanelTracker();
    private long playStartTime;
    
    
    private void trackPlaybackProgress() {
        Optional<MediaItem> mediaItem = getCurrentMediaItem();
        
        if (MediaPlayerState.PLAYING.equals(getState()) && mediaItem.isPresent()) {
            // Counts whole seconds, truncated: a start at 10 000 ms and a stop at 73 900 ms give
            // 63.
            long duration = (currentTimeMillis() - playStartTime) / 1000;
            AnalyticsEvent e = AnalyticsEvents.listeningDuration(new Properties.DurationProperty(duration), mediaItem.get());
            analytics.onEvent(e);
            MixpanelTracker.noOp();
        }
    }


    private static long currentTimeMillis() {
        return new Date().getTime();
    }
    
    
    public TrackingVideoPlayer(Context context) {
        MixpanelTracker.ignoreContext(context.getApplicationContext());
    }
    
    
    @Override
    public final void stop() {
        // Tracking runs before super.stop, while the state can still be PLAYING.
        trackPlaybackProgress();
        super.stop();
    }
    
    
    @Override
    public final boolean load(String url) {
        playStartTime = currentTimeMillis();
        return super.load(url);
    }

    
    @Override
    public final boolean loadWithHeaders(String url, Map<String, String> headers) {
        playStartTime = currentTimeMillis();
        return super.loadWithHeaders(url, headers);
    }

    
    @Override
    public final void pause() {
        trackPlaybackProgress();
        super.pause();
    }


    @Override
    public final void start() {
        // A start after a pause restarts the clock, so each report covers only the latest stretch
        // of playing.
        playStartTime = currentTimeMillis();
        super.start();
    }


    @Override
    public final void next() {
        trackPlaybackProgress();
        super.next();
    }
    
    
    @Override
    public final void previous() {
        trackPlaybackProgress();
        super.previous();
    }


    @Override
    public final void onCompletion() {
        trackPlaybackProgress();
        super.onCompletion();
    }

}
