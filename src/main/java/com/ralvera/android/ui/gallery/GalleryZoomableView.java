/*
 * Gallery that shows full zoomable GalleryPageView pages instead of small ones. It never shows or
 * hides the previous and next buttons, though they are still enabled and disabled.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GalleryZoomableView extends GalleryView {

    public GalleryZoomableView(Context context) {
        super(context);
    }

    public GalleryZoomableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryZoomableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final GalleryPageView createPageView () {
        // Each page gets a PhotoViewAttacher through GalleryPageView.setImage.
        return GalleryPageView.create(getContext());
    }

	// Not to show nor hide
	@Override
	protected final void setViewVisible (View control, boolean value) {
		// No op
	}

}
