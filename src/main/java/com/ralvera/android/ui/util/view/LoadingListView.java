/*
 * Loading frame layout for a list. Once the list, progress bar and connection-lost fields are set,
 * attachViews hands them to the base layout as its content, loading and connection-lost views.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralvera.android.ui.util.layout.LoadingFrameLayout;

public class LoadingListView extends LoadingFrameLayout {

	protected ListView listView;

	protected ProgressBar progressBar;

	protected View connectionLostView;

	public LoadingListView(Context context) {
		super(context);
	}

	public LoadingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run after all three fields are assigned, or the base layout receives nulls.
	 */
	final protected void attachViews() {
		this.setContentView(this.listView);
		this.setLoadingView(this.progressBar);
		this.setConnectionLostView(this.connectionLostView);
	}

	public ListView getList() {
		return this.listView;
	}
}
