/*
 * Shows a loaded image in the action bar as a rounded-square icon; loaded bitmaps, placeholders
 * and error drawables all pass through setActionBarIcon, so each one gets the same shape.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public final class ActionBarCroppedTarget extends ActionBarTarget {
	public ActionBarCroppedTarget(AppCompatActivity activity) {
		super(activity);
	}
	
	/**
	 * Wraps the raw bitmap using the context's resources, then sends it through setActionBarIcon
	 * like any other drawable.
	 */
	@Override
	protected final void setActionBarBitmap(Context context, ActionBar actionBar, Bitmap bitmap) {
		Resources resources = context.getResources();
		setActionBarIcon(actionBar, new RoundedSquareDrawable(resources, bitmap));
	}
	
	@Override
	protected final void setActionBarIcon(ActionBar actionBar, Drawable icon) {
		Drawable shapedIcon = new RoundedSquareDrawable(icon);
		// Square bounds whose side is the action bar's current height.
		shapedIcon.setBounds(0, 0, actionBar.getHeight(), actionBar.getHeight());
		super.setActionBarIcon(actionBar, shapedIcon);
	}
	
}
