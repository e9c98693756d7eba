/*
 * Picasso target that puts the placeholder, the loaded bitmap or the error drawable into a single
 * ImageView.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import com.squareup.picasso.Target;

public class ImageViewTarget implements Target {
	/**
	 * Weak so a pending load does not keep the view alive; once the view is collected, every
	 * callback does nothing.
	 */
	public final WeakReference<ImageView> viewRef;
	
	public ImageViewTarget(ImageView view) {
		this.viewRef = new WeakReference<>(view);
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		ImageView view = viewRef.get();
		if (view != null) {
			view.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		ImageView view = viewRef.get();
		if (view != null) {
			view.setImageDrawable(placeHolderDrawable);
		}
	}
	
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		ImageView view = viewRef.get();
		if (view != null) {
			view.setImageDrawable(errorDrawable);
		}
	}
}
