/*
 * Switches among a list view, an empty-content view and an empty-filter view, based on a
 * filterable adapter's counts and current filter. It extends ViewGroup but lays out nothing. The
 * three views and the adapter are supplied through setters and are only shown or hidden here.
 * Callers should set them before calling update.
 */
package com.ralvera.android.ui.widget;

import com.ralvera.android.ui.util.view.EmptyFilterView;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvera.android.R;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.utils.Android;
import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.StringUtils;

public class EmptySearchView extends ViewGroup {

	/**
	 * A format string that receives the current filter text when a search matches nothing.
	 */
	private final String emptyFilterString;

	private LinearLayout emptyContentView;
	private EmptyFilterView emptyFilterView;
	private View listView;
	private FilterableAdapter adapter;

	public EmptySearchView(Context context) {
		super(context);
		this.emptyFilterString = context.getString(R.string.filter_empty);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are not positioned here. This view only toggles the visibility of views that
		// live elsewhere in the layout.
		CodeStyle.noop();
	}

	/**
	 * Forces the empty-content state, whatever the adapter holds.
	 */
	public void update() {
		Android.setViewVisible(emptyFilterView, false);
		Android.setViewVisible(emptyContentView, true);
		Android.setViewVisible(listView, false);
	}

	public void update(boolean progressIsVisible) {
		// While progress is shown, both empty views are hidden and the list's visibility is left
		// as it was.
		if (progressIsVisible) {
			Android.setViewVisible(emptyContentView, false);
			Android.setViewVisible(emptyFilterView, false);
		} else if (adapter != null) {
			final CharSequence currentFilter = adapter.getCurrentFilter().orNull();
			final boolean hasSomeContent = adapter.getUnfilteredCount() != 0;
			final boolean hasFilteredContent = adapter.getCount() != 0;
			final boolean hasFilter = StringUtils.isNotEmpty(currentFilter);

			// The message is rewritten only when a non-empty filter matches nothing. For example,
			// the filter "bob" with zero filtered rows formats "bob" into emptyFilterString.
			if (!hasFilteredContent && hasFilter && null != emptyFilterView) {
				emptyFilterView.setText(String.format(emptyFilterString, currentFilter));
			}

			// With a filter, the empty-content view stays hidden even if there is no data at all.
			// Without a filter, the unfiltered count decides between the list and the
			// empty-content view.
			if (hasFilter) {
				Android.setViewVisible(emptyContentView, false);
				Android.setViewVisible(emptyFilterView, !hasFilteredContent);
				Android.setViewVisible(listView, hasFilteredContent);
			} else {
				Android.setViewVisible(emptyFilterView, false);
				Android.setViewVisible(emptyContentView, !hasSomeContent);
				Android.setViewVisible(listView, hasSomeContent);
			}
		}
	}

	public void setAdapter(FilterableAdapter adapter) {
		this.adapter = adapter;
	}

	public void setEmptyContentView(LinearLayout emptyContentView) {
		this.emptyContentView = emptyContentView;
	}

	public void setEmptyFilterView(EmptyFilterView emptyFilterView) {
		this.emptyFilterView = emptyFilterView;
	}

	public void setListView(View listView) {
		this.listView = listView;
	}

}
