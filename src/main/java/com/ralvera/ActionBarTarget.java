/*
 * Picasso target that shows an image as the icon inside an activity's action bar custom view; the
 * image can be a loaded bitmap, a placeholder or an error drawable. Picasso calls the three final
 * callbacks. Each one looks up the activity and skips the call when the activity is gone or the
 * image is null; otherwise it passes the image to setActionBarIcon. Subclasses may override
 * setActionBarBitmap and setActionBarIcon to reshape the drawable and then delegate back here.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import com.squareup.picasso.Target;

public class ActionBarTarget implements Target {
	/**
	 * Weak so a pending load does not keep the activity in memory; once the activity is collected,
	 * every callback returns without doing anything.
	 */
	private final WeakReference<AppCompatActivity> activityRef;
	
	public ActionBarTarget(AppCompatActivity activity) {
		activityRef = new WeakReference<>(activity);
	}
	
	/**
	 * Default wrapping for a decoded bitmap; subclasses replace it to apply a shape.
	 */
	protected void setActionBarBitmap(Context context, ActionBar actionBar, Bitmap bitmap) {
		Resources resources = context.getResources();
		setActionBarIcon(actionBar, new BitmapDrawable(resources, bitmap));
	}
	
	@Override
	public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		AppCompatActivity activity = activityRef.get();
		if (activity == null || bitmap == null) return;
		
		ActionBar actionBar = activity.getSupportActionBar();
		setActionBarBitmap(activity, actionBar, bitmap);
	}
	
	@Override
	public final void onPrepareLoad(Drawable placeHolder) {
		AppCompatActivity activity = activityRef.get();
		if (activity == null || placeHolder == null) return;
		
		setActionBarIcon(activity.getSupportActionBar(), placeHolder);
	}
	
	protected void setActionBarIcon(ActionBar actionBar, Drawable icon) {
		// Passing 0 with the DISPLAY_SHOW_HOME mask clears only that flag and leaves the other
		// display options unchanged.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		
		// Optional.asSet yields zero or one view, so nothing happens when the bar has no custom
		// view.
		for (View actionBarView : Optional.fromNullable(actionBar.getCustomView()).asSet()) {
			// Both transforms run only when the custom view holds an ImageView with id icon: the
			// first sets the drawable and the second makes the view visible. The returned Optional
			// is discarded.
			Optional.fromNullable((ImageView) actionBarView.findViewById(R.id.icon))
					.transform(FunctionCombinators.bindSecond(ViewUtils.SET_IMAGE_DRAWABLE, icon))
					.transform(FunctionCombinators.bindSecond(ViewUtils.SET_VISIBLE, true));
		}
	}
	
	@Override
	public final void onBitmapFailed(Drawable errorDrawable) {
		AppCompatActivity activity = activityRef.get();
		if (activity == null || errorDrawable == null) return;
		
		setActionBarIcon(activity.getSupportActionBar(), errorDrawable);
	}
	
}
