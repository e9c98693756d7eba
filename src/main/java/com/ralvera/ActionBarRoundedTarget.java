/*
 * Follows the same flow as the base action bar target, but wraps every icon in CircleDrawable
 * before the base class shows it; this covers loaded bitmaps, placeholders and error drawables.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public final class ActionBarRoundedTarget extends ActionBarTarget {
	public ActionBarRoundedTarget(AppCompatActivity activity) {
		super(activity);
	}
	
	@Override
	protected final void setActionBarBitmap(Context context, ActionBar actionBar, Bitmap bitmap) {
		Resources resources = context.getResources();
		// The bitmap drawable is wrapped in a circle here and wrapped again by setActionBarIcon.
		setActionBarIcon(actionBar, new CircleDrawable(resources, bitmap));
	}
	
	@Override
	protected final void setActionBarIcon(ActionBar actionBar, Drawable icon) {
		Drawable shapedIcon = new CircleDrawable(icon);
		// The circle is laid out in a square whose side is the action bar's height.
		shapedIcon.setBounds(0, 0, actionBar.getHeight(), actionBar.getHeight());
		super.setActionBarIcon(actionBar, shapedIcon);
	}
}
