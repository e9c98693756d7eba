/*
 * Activity that shows a list of ImageContainers in a GalleryZoomableView and titles the action bar
 * with the current position and count. setupViews styles the action bar, hooks a listener into the
 * gallery's page changes and passes the requested page before setting the images, so that page can
 * be chosen. A spinner shows only while the list is empty.
 */
package com.ralvera.android.ui.gallery;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.CollectionUtils;
import com.ralvera.ViewUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

@SuppressLint("Registered")
public class ImageViewerActivity extends WiperActivity {

    protected GalleryZoomableView galleryView;

	protected ProgressWheel spinner;

	/**
	 * Kept in step with what the gallery shows; setImages replaces it with a fresh copy.
	 */
	protected ArrayList<ImageContainer> images = new ArrayList<ImageContainer>();

    /**
     * Full image URI string of the image to open on, handed to the gallery in setupViews.
     */
    protected Optional<String> page = Optional.absent();

    @Override
	public void finish() {
		super.finish();
		// Runs after finishing so the closing slide animation replaces the default transition.
		overridePendingTransition(com.ralvera.android.R.anim.slide_left_enter, com.ralvera.android.R.anim.slide_right_exit_third);
	}

	protected void setImages(Iterable<ImageContainer> images) {
		this.images = Lists.newArrayList(images);

		galleryView.setImages(ImmutableList.copyOf(images));
		// The spinner is visible only when there are no images, as a waiting state.
		ViewUtils.setVisibleOrGone(spinner, CollectionUtils.isEmpty(images));

		updateTitle(galleryView.getCurrentItem());
	}

	private void updateTitle (int position) {
		int count = galleryView.getCount();
		// With no images the title is left as it was rather than showing a position out of zero.
		if (count > 0) {
			// Example: position 1 of 4 images gives the arguments 2 and 4.
			getSupportActionBar().setTitle(getString(com.ralvera.android.R.string.images_viewer_title, position + 1, count));
		}
	}

	protected void setupViews () {
        ColorDrawable backgroundActionBar = new ColorDrawable(getResources().getColor(com.ralvera.android.R.color.wiper_black_semitransparent));
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(backgroundActionBar);

        galleryView.pageChangeDispatcher.delegate = new PageTitleListener();
        // Must be set before setImages below, which resolves this page to an index.
        galleryView.setPage(page);

        setImages(images);
    }

    protected final GalleryPageView getSelectedPageView() {
        return galleryView.getSelectedView();
    }

    final class PageTitleListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged (int state) {
            // No op
        }

        @Override
        public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected (int position) {
            // The options menu is rebuilt on each selection, then the title shows the new
            // position.
            invalidateOptionsMenu();
            updateTitle(position);
        }

    }
}
