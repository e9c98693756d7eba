package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This view shows empty results for the search query or filter
 */
public class EmptyResultView extends EmptyFilterView {

	/**
	 * Same as EmptyFilterView but built from a different layout by its generated subclass.
	 */
	public EmptyResultView(Context context) {
		super(context);
	}

	public EmptyResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static EmptyResultView create(Context context) {
		return EmptyResultView_.build(context);
	}
}
