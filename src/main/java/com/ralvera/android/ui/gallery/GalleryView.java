/*
 * Pages through a list of ImageContainers with a ViewPager and previous and next buttons.
 * setImages installs an ImagePagerAdapter that creates page views on demand through createPageView
 * and keeps them in pageViews by position. A requested page, held as an image URI string, is
 * turned into an index by getPage and chosen when the images are set. PageChangeDispatcher keeps
 * the buttons in step with the selected position, resets the zoom of the page just left and
 * forwards events to an optional delegate. pager and the buttons are bound by the generated
 * subclass, and configurePager must run after that.
 */
package com.ralvera.android.ui.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.CollectionUtils;
import com.ralvera.DimensionValue;
import com.ralvera.ViewUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

public class GalleryView extends FrameLayout {
	
	/**
	 * Gap between adjacent pages; converted to pixels for the current display in configurePager.
	 */
	private final static DimensionValue pageSpacing = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
	
	/**
	 * Only positions the pager has instantiated and not yet destroyed are present, so lookups can
	 * return null.
	 */
	private final SparseArray<GalleryPageView> pageViews = new SparseArray<GalleryPageView>();

	final PageChangeDispatcher pageChangeDispatcher = new PageChangeDispatcher();

	protected View parentLayout;
	protected View previousButton;
	protected View nextButton;
	protected ViewPager pager;

	/**
	 * URI string of the image to open on; absent means the pager's current item is used.
	 */
	private Optional<String> page = Optional.absent();

    /**
     * Given to each page view as it is created rather than to this frame, so pages made before a
     * later call keep the listener they got.
     */
    private View.OnClickListener clickListener;

    public GalleryView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryView(Context context) {
		super(context);
	}

	protected final void configurePager () {
		// Needs pager bound, so this is called only after view binding.
		pager.setPageMargin(pageSpacing.toPixels(getContext()));
		pager.setOnPageChangeListener(pageChangeDispatcher);
	}

	protected void setViewVisible (View button, boolean value) {
		ViewUtils.setVisibleOrGone(button, value);
	}

	protected GalleryPageView createPageView() {
		return GallerySmallPageView.create(getContext());
	}

	private void updateControls(int position) {
		// Example with count 3: position 0 disables previous and enables next; position 2 does the
		// reverse. With count 1 or 0 both are disabled.
		int count = getCount();
        boolean moreThanOne = count > 1;
        boolean first = position == 0;
        boolean last = position == count - 1;

		ViewUtils.setEnabledView(previousButton, moreThanOne && !first);
		ViewUtils.setEnabledView(nextButton, moreThanOne && !last);
		// A button is shown only while it is both usable and not fully faded out by
		// setControlsAlpha.
		setViewVisible(previousButton, previousButton.getAlpha() > 0f && moreThanOne && !first);
		setViewVisible(nextButton, nextButton.getAlpha() > 0f && moreThanOne && !last);
	}

	protected final void previousPage() {
        int currentItem = pager.getCurrentItem();
        if (currentItem > 0) {
            pager.setCurrentItem(currentItem - 1, true);
        	// Manual paging drops the requested page so a later setImages keeps the current item
        	// instead of jumping back.
        	this.page = Optional.absent();
        }
    }

	protected final void nextPage () {
        PagerAdapter adapter = pager.getAdapter();
        int currentItem = pager.getCurrentItem();
        if (adapter != null && currentItem < adapter.getCount()) {
            pager.setCurrentItem(currentItem + 1, true);
        	this.page = Optional.absent();
        }
	}

	public int getCount () {
		PagerAdapter adapter = pager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

    public ImageContainer getCurrentImageContainer() {
        // The cast assumes the adapter was installed by setImages.
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        return adapter == null ? null : CollectionUtils.elementAt(adapter.images, getCurrentItem());
    }

	public int getCurrentItem () {
		return pager.getCurrentItem();
	}

	public GalleryPageView getSelectedView () {
		// Returns null when the current position has no page view in pageViews.
		return pageViews.get(pager.getCurrentItem());
	}

	@Override
	public void setBackgroundColor (int color) {
		parentLayout.setBackgroundColor(color);
	}

	public void setControlsAlpha (float alpha) {
		fadeControl(previousButton, alpha);
		fadeControl(nextButton, alpha);
	}

	private void fadeControl(View control, float alpha) {
		// Disabled controls keep their alpha, and an unchanged alpha skips the update.
		if (control.isEnabled() && control.getAlpha() != alpha) {
			control.setAlpha(alpha);
			updateControls(getPage().or(getCurrentItem()));
		}
	}

	public void setImages(ImmutableList<ImageContainer> images) {
		pager.setAdapter(new ImagePagerAdapter(images));
		// The requested page wins if it is found among the new images; otherwise the current item
		// is kept.
		int page = getPage().or(getCurrentItem());
		updateControls(page);

		// Clamps to the last image. Example: current item 5 with 3 new images gives 2.
		if (getCount() > page) {
			pager.setCurrentItem(page);
		} else {
			pager.setCurrentItem(getCount() - 1);
		}
	}

	private Optional<Integer> getPage() {
        int pageIndex;
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        // Maps every container to its full image URI string and finds the first equal to page;
        // absent when nothing is requested, no adapter is set or no image matches.
        return (!page.isPresent() || adapter == null || (pageIndex = CollectionUtils.indexOf(CollectionUtils.transform(adapter.images, ImageContainer.uriStringFunction), Predicates.equalTo(page.get()))) < 0) ?
                Optional.<Integer>absent() : Optional.of(pageIndex);
	}

    @Override
    public void setOnClickListener (View.OnClickListener listener) {
		// Overridden so taps reach the page views; the frame itself gets no listener.
		this.clickListener = listener;
	}

	public void setPage (Optional<String> value) {
		page = value;
	}

	final class PageChangeDispatcher implements android.support.v4.view.ViewPager.OnPageChangeListener {

		/**
		 * Set from outside, as ImageViewerActivity does; may stay null.
		 */
		android.support.v4.view.ViewPager.OnPageChangeListener delegate;

		/**
		 * Starts at 0, the page assumed to be shown before the first selection.
		 */
		private int lastPosition;

		@Override
		public final void onPageScrollStateChanged(int state) {
			if (delegate != null) {
				delegate.onPageScrollStateChanged(state);
			}
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegate != null) {
				delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public final void onPageSelected(int position) {
			if (delegate != null) {
				delegate.onPageSelected(position);
			}

			// The delegate runs first, then the buttons are updated for the new position.
			updateControls(position);

			// The page being left has its zoom reset, if it is still instantiated.
			GalleryPageView lastView = pageViews.get(lastPosition);
			if (lastView != null) {
				lastView.resetZoom();
			}

            lastPosition = position;
        }
	}

	final class ImagePagerAdapter extends PagerAdapter {

		final ImmutableList<ImageContainer> images;

		public ImagePagerAdapter(ImmutableList<ImageContainer> images) {
			this.images = images;
		}

		@Override
		public final int getCount() {
			return images.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The subclass decides which kind of page view is made.
			GalleryPageView pageView = createPageView();
			pageView.setImage(images.get(position));
			pageView.setOnClickListener(clickListener);

			pageViews.put(position, pageView);
			container.addView(pageView);
			return pageView;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object o) {
			container.removeView((View) o);
			// Removed from the map so getSelectedView never returns a detached view.
			pageViews.remove(position);
		}

	}
}
