/*
 * Adapts an InviteAdapter, whose rows are pairs of an address and a contact, to the contacts
 * adapter contract. Every call goes to the one wrapped InviteAdapter; getItem returns a row's
 * contact and getAddress its address, and both give null for a null row.
 */
package com.ralvera;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.google.common.base.Optional;
import com.ralvera.android.ui.contacts.invite.InviteAdapter;

import org.apache.commons.lang3.tuple.Pair;

import java.util.Collection;
import java.util.Set;

public final class InviteListAdapter extends WrapperAdapter<InviteAdapter>
	implements ContactsAdapterApi, FilterableAdapter, TypedListAdapter<AddressBookItem>, Selection<Long>, Lifecycle, StickyListHeadersAdapter {
	/**
	 * The same object is also set as the wrapped adapter, so reads through getWrappedAdapter and
	 * through this field hit one list.
	 */
	private final InviteAdapter adapter;

	private InviteListAdapter(final InviteAdapter adapter) {
		this.adapter = Checks.checkNotNull(adapter);
		setWrappedAdapter(this.adapter);
	}

	public InviteListAdapter(final AddressBook dataStore, final InviteAdapter.Type type) {
		this(InviteAdapter.create(dataStore, type));
	}

	@Override
	public final View getHeaderView(int position, View convertView, ViewGroup parent) {
		return adapter.getHeaderView(position, convertView, parent);
	}

	@Override
	public final void selectAll() {
		// selectAll and getSelectedCount use the InviteAdapter's selection field directly; the
		// other selection calls go through its methods.
		adapter.selection.selectAll();
	}

	@Override
	public final void setSelectedIds(Collection<? extends Long> items) {
		adapter.setSelectedIds(items);
	}

	@Override
	public final boolean toggleAt(int position) {
		return adapter.toggleAt(position);
	}

	@Override
	public final int getSelectedCount() {
		return adapter.selection.getSelectedCount();
	}

	@Override
	public final long getHeaderId(int position) {
		return adapter.getHeaderId(position);
	}

	@Override
	public final boolean containsItem(Object item) {
		return adapter.selectObject(item);
	}

	@Override
	public final void clear() {
		adapter.clear();
	}

	@Override
	public final boolean isSelectedId(final Object id) {
		return adapter.isObjectSelected(id);
	}

	@Override
	public final boolean isSelected(final Long id) {
		return adapter.isSelected(id);
	}

	@Override
	public final boolean toggle(final Long id) {
		return adapter.toggle(id);
	}

	@Override
	public final boolean isSelectedPosition(final int position) {
		return adapter.isSelectedPosition(position);
	}

	public final String getAddress(int position) {
		// The unchecked cast expects each row to be a pair of String key and contact value; a row
		// holding an address and a contact gives the address, and a null row gives null.
		return Optional.fromNullable((Pair<String, AddressBookItem>) getWrappedAdapter().getItem(position))
			.transform(FunctionCombinators.<String>entryKey())
			.orNull();
	}

	@Override
	public final Set<Long> getSelectedIds() {
		return adapter.getSelectedIds();
	}

	@Override
	public final int getUnfilteredCount() {
		return adapter.getUnfilteredCount();
	}

	@Override
	public final int getCount() {
		return adapter.getCount();
	}

	@Override
	public final Filter getFilter() {
		return adapter.getFilter();
	}

	@Override
	public final AddressBookItem getItem(int position) {
		// Same null handling as getAddress, but yields the pair's contact value.
		return Optional.fromNullable((Pair<String, AddressBookItem>) getWrappedAdapter().getItem(position))
			.transform(FunctionCombinators.<AddressBookItem>entryValue())
			.orNull();
	}

	@Override
	public final Optional<CharSequence> getFilterConstraint() {
		return adapter.getFilterConstraint();
	}
}
