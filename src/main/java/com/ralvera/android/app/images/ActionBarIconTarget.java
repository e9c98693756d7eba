/*
 * Picasso target that puts a loaded bitmap into an activity's action bar icon, or a fallback
 * drawable if loading fails. The activity is held weakly, so a callback arriving after the
 * activity has been collected does nothing.
 */
package com.ralvera.android.app.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralvera.utils.CodeStyle;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class ActionBarIconTarget implements Target {
    private final WeakReference<Activity> activity;
    private final Drawable defaultIcon;

    public ActionBarIconTarget(Activity activity, int defaultIcon) {
        // Resolves the resource ID to a Drawable immediately, using the activity's resources.
        this(activity, activity.getResources().getDrawable(defaultIcon));
    }

    public ActionBarIconTarget(Activity activity, Drawable defaultIcon) {
        this.activity = new WeakReference<>(activity);
        this.defaultIcon = defaultIcon;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        final Activity activity = this.activity.get();

        if (activity != null) {
            activity.getActionBar().setIcon(new BitmapDrawable(activity.getResources(), bitmap));
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        final Activity activity = this.activity.get();

        if (activity != null) {
            activity.getActionBar().setIcon(defaultIcon);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Nothing happens before loading, so the current action bar icon stays until a result
        // arrives.
        CodeStyle.noop();
    }
}
