/*
 * Decides which of three sibling views to show for a filterable list: the list, an empty-content
 * view or an empty-filter message. It holds weak references to the list, its adapter and the two
 * empty views, all set by the caller. updateEmptyState reads the adapter's counts and filter and
 * toggles their visibility. It is a container that does not lay out any children.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.FilterableAdapter;
import com.ralvera.StringUtils2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;

import java.lang.ref.WeakReference;

public class EmptySearchView extends ViewGroup {

	/**
	 * Each reference starts empty, so get yields null until its setter runs; with no adapter set,
	 * updateEmptyState changes nothing unless suppressEmpty is true.
	 */
	private WeakReference<View> listViewRef = new WeakReference<View>(null);
	private WeakReference<FilterableAdapter> adapterRef = new WeakReference<FilterableAdapter>(null);
	private WeakReference<ViewGroup> emptyContentViewRef = new WeakReference<ViewGroup>(null);
	private WeakReference<EmptyFilterView> emptyFilterViewRef = new WeakReference<EmptyFilterView>(null);
	private final String filterEmptyText;

	public EmptySearchView(Context context) {
		super(context);
		this.filterEmptyText = context.getString(R.string.filter_empty);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Do nothing, this is just a container
	}

	public final void showEmptyContent() {
		ViewUtils.setVisibleOrGone(this.emptyFilterViewRef.get(), false);
		ViewUtils.setVisibleOrGone(this.emptyContentViewRef.get(), true);
		ViewUtils.setVisibleOrGone(this.listViewRef.get(), false);
	}

	/**
	 * Hook for subclasses. By default the list is shown only when the adapter has items before
	 * filtering.
	 */
	public boolean shouldShowEmptyContent(boolean hasUnfilteredItems) {
		return hasUnfilteredItems;
	}

	public final void updateEmptyState(boolean suppressEmpty) {
		FilterableAdapter adapter = this.adapterRef.get();

		// Suppression hides both empty views but leaves the list's visibility as it was.
		if (suppressEmpty) {
			ViewUtils.setVisibleOrGone(this.emptyContentViewRef.get(), false);
			ViewUtils.setVisibleOrGone(this.emptyFilterViewRef.get(), false);
		} else if (adapter != null) {

			// Example: filter "ab" with 10 unfiltered and 0 filtered items shows the empty-filter
			// message with the formatted text and hides the list. With no filter and 0 unfiltered
			// items, the empty-content view shows instead.
			CharSequence filter = adapter.getFilterConstraint().orNull();
			boolean hasUnfilteredItems = adapter.getUnfilteredCount() != 0;
			boolean hasItems = adapter.getCount() != 0;
			boolean hasFilter = StringUtils2.isNotEmpty(filter);

			EmptyFilterView emptyView = this.emptyFilterViewRef.get();
			if (!hasItems && hasFilter && emptyView != null) {
				emptyView.setText(String.format(this.filterEmptyText, filter));
			}

			if (hasFilter) {
				ViewUtils.setVisibleOrGone(this.emptyContentViewRef.get(), false);
				ViewUtils.setVisibleOrGone(this.emptyFilterViewRef.get(), !hasItems);
				ViewUtils.setVisibleOrGone(this.listViewRef.get(), hasItems);
			} else {
				boolean showEmptyContent = shouldShowEmptyContent(hasUnfilteredItems);
				ViewUtils.setVisibleOrGone(this.emptyFilterViewRef.get(), false);
				ViewUtils.setVisibleOrGone(this.emptyContentViewRef.get(), !showEmptyContent);
				ViewUtils.setVisibleOrGone(this.listViewRef.get(), showEmptyContent);
			}
		}
	}

	public void setListView(WeakReference<View> listView) {
		this.listViewRef = listView;
	}

	public void setAdapter(WeakReference<FilterableAdapter> adapter) {
		this.adapterRef = adapter;
	}

	public void setEmptyContentView(WeakReference<ViewGroup> emptyContentView) {
		this.emptyContentViewRef = emptyContentView;
	}

	public void setEmptyFilterView(WeakReference<EmptyFilterView> emptyFilterView) {
		this.emptyFilterViewRef = emptyFilterView;
	}

}
