/*
 * Wraps an inflated content group. create returns the generated subclass that fills it in, and
 * setVisible shows or collapses that group rather than this view itself.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvera.ViewUtils;

public class CenteredProgressBarView extends FrameLayout {

	protected ViewGroup content;

	public CenteredProgressBarView(Context context) {
		super(context);
	}

	public static CenteredProgressBarView create(Context context) {
		return CenteredProgressBarView_.build(context);
	}

	public void setVisible(boolean visible) {
		ViewUtils.setVisibleOrGone(this.content, visible);
		invalidate();
	}
}
