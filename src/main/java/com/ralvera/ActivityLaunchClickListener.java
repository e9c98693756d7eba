/*
 * A preference click listener that opens a fixed activity class from a given host activity
 * whenever the preference is tapped.
 */
package com.ralvera;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

public class ActivityLaunchClickListener implements Preference.OnPreferenceClickListener {
    private final Activity activity;
    private final Class<? extends Activity> targetActivity;

    public ActivityLaunchClickListener(Activity activity, final Class<? extends Activity> targetActivity) {
        this.activity=activity;
        this.targetActivity=targetActivity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(activity, targetActivity);
        // With CLEAR_TOP and SINGLE_TOP together, if the target already runs in the task, the
        // activities above it are closed and that instance gets the intent instead of a new copy
        // being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
