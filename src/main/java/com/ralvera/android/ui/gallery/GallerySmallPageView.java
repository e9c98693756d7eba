/*
 * A page view without zoom, used for small gallery pages. It loads the image into a SpinnerTarget
 * as the base class does but never makes a zoom attacher, and both zoom methods do nothing.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;

import javax.annotation.Nonnull;

public class GallerySmallPageView extends GalleryPageView {

	public GallerySmallPageView (Context context) {
		super(context);
	}

	public GallerySmallPageView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static GallerySmallPageView create (Context context) {
        return GallerySmallPageView_.build(context);
    }

    @Override
	public void setImage (@Nonnull ImageContainer imageContainer) {
		// No PhotoViewAttacher is created, so zoomAttacher stays absent; the spinner logic is
		// unchanged.
		imageTarget = new SpinnerTarget(imageView, spinner);
        imageContainer.load(imageLoader, imageTarget);
	}

	@Override
	public final void resetZoom () {
		// Nothing
	}

    @Override
    protected void setZoomable (boolean value) {
        // Nothing
    }
}
