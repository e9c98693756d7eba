/*
 * Hides the media player's ongoing notification whenever the foreground activity changes, and
 * shows it again when an activity goes away. The player is fetched once, in the constructor, from
 * TrackableMediaPlayer.getInstance.
 */
package com.ralvera.android.app;

import android.app.Activity;
import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ControllableMediaPlayer;

public class OngoingPlayerNotificationController implements ActivityWatcher.ForegroundActivityListener {

    private final Context context;

    private final ControllableMediaPlayer mediaPlayer;

    public OngoingPlayerNotificationController (Context context) {
        this.context = context;

        this.mediaPlayer = TrackableMediaPlayer.getInstance(context);
    }

    @Override
    public void onChanged(Optional<Activity> previous, Activity current) {
        this.mediaPlayer.hideNotification();
    }

    @Override
    public void onGone(Activity activity) {
        // The notification comes back as soon as onGone fires, and the next onChanged hides it
        // again.
        this.mediaPlayer.showNotification();
    }

}
