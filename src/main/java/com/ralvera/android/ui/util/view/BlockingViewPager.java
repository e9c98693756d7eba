/*
 * A ViewPager whose swiping can be switched off at runtime. While it is disabled, it neither
 * intercepts nor handles touch events, so the touches are left to other views.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BlockingViewPager extends ViewPager {

	private boolean swipingEnabled = true;

	public BlockingViewPager(Context context) {
		super(context);
	}

	public BlockingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The && short-circuit means the pager's own gesture tracking gets no events while swiping
		// is disabled.
		return this.swipingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.swipingEnabled && super.onTouchEvent(event);
	}

	public void setSwipingEnabled(boolean swipingEnabled) {
		this.swipingEnabled = swipingEnabled;
	}
}
