/*
 * Pauses the image requests carrying one tag while a list flings and resumes them when scrolling
 * stops or is driven by touch; onScroll is ignored.
 */
package com.ralvera;

import android.widget.AbsListView;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;

public final class ScrollPauseListener implements AbsListView.OnScrollListener {
	/**
	 * Read once when the class is initialised, so the application instance must exist by then.
	 */
	private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
	
	private final ImageLoader.Tag tag;
	
	public ScrollPauseListener(ImageLoader.Tag tag) {
		this.tag = tag;
	}
	
	@Override
	public final void onScrollStateChanged(AbsListView view, int newState) {
		// AbsListView has three scroll states: idle and touch scrolling resume the tag, and fling
		// pauses it.
		if (newState == SCROLL_STATE_IDLE || newState == SCROLL_STATE_TOUCH_SCROLL) {
			imageLoader.picasso.resumeTag(tag);
		} else {
			imageLoader.picasso.pauseTag(tag);
		}
	}
	
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
