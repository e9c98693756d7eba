/*
 * Toggles repeat on the tracking controller from UserGuiding callbacks: enabled when the app goes
 * to background, disabled when the top activity changes.
 */
package com.ralvera;

import android.app.Activity;
import android.content.Context;

import com.google.common.base.Optional;

public final class UserGuidingListener implements UserGuiding.UserGuidingCallback {

    private final Context context;
    private final PlayerTrackingController trackingController;

    public UserGuidingListener(final Context context) {
        this.context = context;
        this.trackingController = PlayerTrackingController.getInstance(context);
    }

    @Override
    public void onBackground() {
        trackingController.enableRepeat();
    }

    @Override
    public void onTopActivityChanged(Optional<Activity> oldActivity, Activity activity) {
        // Runs on every top-activity change, whether or not an old activity is present.
        trackingController.disableRepeat();
    }
}
