/*
 * Groups contacts into sticky sections by the first char of the normalized display name, and
 * builds or reuses the header view that shows that char.
 */
package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.util.view.CategoryHeaderView;

public final class ContactSectionHelper {
	private final TypedListAdapter<AddressBookItem> adapter;

	private ContactSectionHelper(final TypedListAdapter<AddressBookItem> adapter) {
		this.adapter = adapter;
	}

	public static ContactSectionHelper create(final TypedListAdapter<AddressBookItem> adapter) {
		return new ContactSectionHelper(adapter);
	}

	public final long getHeaderId(final int position) {
		final String name = adapter.getItem(position).getDisplayName();
		// The char's code is the section id, so names normalizing to "anna" and "adam" both give
		// 'a' and share a header. The normalized name must be non-empty, since charAt(0) throws
		// otherwise.
		return StringUtils2.normalize(name).charAt(0);
	}

	public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
		final CategoryHeaderView header;

		if (convertView == null) {
			header = CategoryHeaderView.create(parent.getContext());
		} else {
			// A recycled view must be a header made here, or the cast fails.
			header = (CategoryHeaderView) convertView;
		}

		final String name = adapter.getItem(position).getDisplayName();
		// The shown letter comes from the normalized name, so it matches the char the id was
		// grouped by.
		header.setText(String.valueOf(StringUtils2.normalize(name).charAt(0)));
		return header;
	}
}
