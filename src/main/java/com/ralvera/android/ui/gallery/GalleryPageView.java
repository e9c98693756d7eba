/*
 * Shows one gallery image with a progress spinner and, in this base form, pinch zoom. setImage
 * replaces any earlier zoom attacher with a new one on imageView, makes a fresh SpinnerTarget, and
 * asks the ImageContainer to load into it. The target's load callbacks turn zoom on or off and
 * refresh the spinner. The spinner shows while either the target reports progress or a caller has
 * asked for it through showSpinner. imageView and spinner must be bound before setImage runs,
 * which the generated subclass does when it inflates its layout.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.ProgressImageTarget;
import com.ralvera.AndroidHelpers;
import com.ralvera.ViewUtils;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import javax.annotation.Nonnull;

public class GalleryPageView extends FrameLayout {

	/**
	 * Read once when the class is first loaded, so the application instance must already exist by
	 * then; every page view shares this one loader.
	 */
	protected static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;

	protected ImageView imageView;
	protected ProgressWheel spinner;

    /**
     * A caller's request to show the spinner, kept apart from load progress so that either one
     * alone keeps the spinner visible.
     */
    private boolean spinnerRequested;

	/**
	 * Absent until the first setImage, so resetZoom and setZoomable do nothing before an image is
	 * set.
	 */
	private Optional<PhotoViewAttacher> zoomAttacher = Optional.absent();

    /**
     * Null until setImage runs; showSpinner and hideSpinner check for this and only record the
     * request, and the next target picks it up in updateSpinner.
     */
    protected SpinnerTarget imageTarget;

    public GalleryPageView (Context context) {
		super(context);
	}

	public GalleryPageView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public static GalleryPageView create (Context context) {
        // Goes through the generated subclass so the layout is inflated and the child views are
        // bound before the view is returned.
        return GalleryPageView_.build(context);
    }

	public final void showSpinner () {
        // Only a change in the request refreshes the spinner, so repeated calls do no extra work.
        if (!this.spinnerRequested) {
            this.spinnerRequested = true;
            if (imageTarget != null) {
                imageTarget.updateSpinner();
            }
        }
	}

	public final void hideSpinner () {
        if (this.spinnerRequested) {
            this.spinnerRequested = false;
            if (imageTarget != null) {
                imageTarget.updateSpinner();
            }
        }
	}

	public void resetZoom () {
		// asSet gives zero or one element, so this loop is a null-free way to act only when an
		// attacher exists.
		for (PhotoViewAttacher zoom : zoomAttacher.asSet()) {
			zoom.update();
		}
	}

    public void setImage (@Nonnull ImageContainer imageContainer) {
        // The old attacher is cleaned up before a new one is attached to the same ImageView, so
        // only one attacher handles it at a time.
        for (PhotoViewAttacher zoom : zoomAttacher.asSet()) {
            zoom.cleanup();
        }
        zoomAttacher = Optional.of(new PhotoViewAttacher(imageView));
		imageTarget = new SpinnerTarget(imageView, spinner);
        imageContainer.load(imageLoader, imageTarget);
	}

	protected void setZoomable (boolean value) {
		for (PhotoViewAttacher zoom : zoomAttacher.asSet()) {
			zoom.setZoomable(value);
		}
	}

    /**
     * Inner class, so setZoomable and resetZoom call the enclosing page view's methods; overrides
     * in subclasses such as GallerySmallPageView apply here too.
     */
    public final class SpinnerTarget extends ProgressImageTarget<ProgressWheel> {

        public SpinnerTarget (ImageView image, ProgressWheel progress) {
            super(image, progress);
        }

        @Override
        public final void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom from) {
            super.onBitmapLoaded(bitmap, from);
            setZoomable(true);
        }

        @Override
        public final void onPrepareLoad (Drawable placeHolderDrawable) {
            // Zoom is off while the image loads, so the user cannot zoom the placeholder.
            setProgressVisible(true);
            setZoomable(false);
        }

        @Override
        public final void onBitmapFailed (Drawable errorDrawable) {
            // On failure the spinner goes and zoom stays off.
            setProgressVisible(false);
            setZoomable(false);
        }

        @Override
        public final void setProgressVisible (boolean value) {
            // After the base class records the flag, the spinner is recomputed and the zoom matrix
            // is refreshed to fit whatever is now shown.
            super.setProgressVisible(value);
            updateSpinner();
            resetZoom();
        }

        public final void updateSpinner () {
            ProgressWheel spinner = targetRef.get();
            // progressVisible and targetRef come from the base target. Example: load finished
            // (false) but showSpinner was called (true) gives visible, so the wheel stays shown
            // and spinning.
            boolean visible = progressVisible || spinnerRequested;
            ViewUtils.setVisibleOrGone(spinner, visible);
            AndroidHelpers.setSpinning(spinner, visible);
        }
    }
}
