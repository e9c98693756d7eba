/*
 * Exposes a fragment's filterable adapter, as CountryPickerFragment does for its country list.
 */
package com.ralvera.android.ui.fragment.base;

import com.ralvera.android.ui.adapter.base.FilterableAdapter;

public interface Filterable {

	public FilterableAdapter getAdapter();

}
