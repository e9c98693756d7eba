package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ralvera.android.ui.chat.cell.TurboSpinner;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

/**
 * Image target that also shows or hides a progress view, held weakly, beside the image.
 */
public class ProgressImageTarget<T extends View> extends ImageViewTarget {
	public final WeakReference<T> targetRef;
	
	public boolean progressVisible;
	
	public ProgressImageTarget(ImageView imageView, T targetView) {
		super(imageView);
		this.targetRef = new WeakReference<T>(targetView);
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		super.onBitmapLoaded(bitmap, from);
		// A loaded image and a failure hide the progress view; a new load shows it.
		setProgressVisible(false);
	}
	
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		super.onPrepareLoad(placeHolderDrawable);
		setProgressVisible(true);
	}
	
	/**
	 * A null or collected view is handed on to the visibility helper as it is.
	 */
	public void setProgressVisible(boolean visible) {
		this.progressVisible = visible;
		View view = targetRef.get();
		ViewUtils.setVisibleOrGone(view, visible);
		
		if (view instanceof ProgressWheel) {
			AndroidHelpers.setSpinning((ProgressWheel) view, visible);
			
		} else if (view instanceof TurboSpinner && visible) {
			((TurboSpinner) view).setIndeterminate(true);
		}
	}
	
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		super.onBitmapFailed(errorDrawable);
		// A failed load is finished, so the progress view goes and the error image shows alone.
		setProgressVisible(false);
	}
}
