/*
 * Lists address book contacts with search filtering, Long id selection and sticky letter headers.
 * Each concern goes to a helper built over this adapter: selection to AdapterSelection, headers to
 * ContactSectionHelper, row views to AddressBookContactAdapter, and matching to ContactFilter's
 * static check. Which contacts appear is fixed at creation by the transform passed to the base
 * class: every item of the address book, or only those passing the has-account predicate.
 */
package com.ralvera;

import com.google.common.base.Function;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

public final class ContactsListAdapter extends FilterableObservableAdapter<AddressBookItem, ContactResolver> implements ContactsAdapterApi, Selection<Long>, StickyListHeadersAdapter {
	/**
	 * Shared transforms that keep no state; both read the AddressBook's items list.
	 */
	private static final ContactsSource ALL_SOURCE = new ContactsSource();
	private static final ContactsSource FILTERED_SOURCE
		= new SortedContactsSource();

	/**
	 * Each helper is built over this adapter, so it reads this adapter's items and positions.
	 */
	private final AdapterSelection selection = AdapterSelection.of(this);
	private final ContactSectionHelper headerHelper = ContactSectionHelper.create(this);
	private final ContactFilter contactFilter = new ContactFilter();
	private final ItemViewBinder<? extends View, AddressBookItem> itemBinder = new AddressBookContactAdapter(this);

	private ContactsListAdapter(final AddressBook dataStore,
							   final Function<ContactResolver, ImmutableList<? extends AddressBookItem>> transform) {
		super(dataStore, transform);
	}

	/**
	 * With accountsOnly true, only contacts passing HAS_ACCOUNT_PREDICATE are kept; with false,
	 * all are kept.
	 */
	public static ContactsListAdapter create(final AddressBook dataStore, final boolean accountsOnly) {
		if (accountsOnly) {
			return new ContactsListAdapter(dataStore, FILTERED_SOURCE);
		} else {
			return new ContactsListAdapter(dataStore, ALL_SOURCE);
		}
	}

	@Override
	public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
		return headerHelper.getHeaderView(position, convertView, parent);
	}

	@Override
	public final void selectAll() {
		selection.selectAll();
	}

	@Override
	public final void setSelectedIds(final Collection<? extends Long> items) {
		selection.setSelectedIds(items);
	}

	@Override
	public final boolean toggleAt(int position) {
		return selection.toggleAt(position);
	}

	@Override
	public final boolean matchesFilter(final AddressBookItem item, final CharSequence queryText) {
		return ContactFilter.matches(item, queryText);
	}

	@Override
	public final int getSelectedCount() {
		return selection.getSelectedCount();
	}

	@Override
	public final long getHeaderId(final int position) {
		return headerHelper.getHeaderId(position);
	}

	@Override
	public final boolean containsItem(final Object item) {
		// Treats the object as a Long id and reports whether it is selected; any other type throws
		// ClassCastException.
		return selection.isSelected((Long)item);
	}

	@Override
	public final boolean isSelected(final Long id) {
		return selection.isSelected(id);
	}

	@Override
	public final boolean isSelectedPosition(final int position) {
		return selection.isSelectedPosition(position);
	}

	@Override
	public final boolean isSelectedId(final Object id) {
		// This only reads the id's selection and does not change it.
		return selection.isSelected((Long) id);
	}

	@Override
	public final boolean toggle(final Long id) {
		return selection.toggle(id);
	}

	@Override
	public final Set<Long> getSelectedIds() {
		// A read-only view over the live selection set, so it reflects later changes but can't
		// make them.
		return Collections.unmodifiableSet(selection.selectedIds);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		return itemBinder.getView(position, convertView, parent);
	}

	static class ContactsSource implements Function<ContactResolver, ImmutableList<? extends AddressBookItem>> {
		public ImmutableList<? extends AddressBookItem> getItems(@Nonnull final ContactResolver store) {
			// Only an AddressBook store is accepted; any other ContactResolver fails the check.
			Checks.checkArgument(store instanceof AddressBook);
			return ((AddressBook) store).items;
		}

		@Override
		public ImmutableList<? extends AddressBookItem> apply(@Nonnull final ContactResolver store) {
			return getItems(store);
		}
	}

	static final class SortedContactsSource extends ContactsSource {
		@Override
		public final ImmutableList<? extends AddressBookItem> getItems(@Nonnull final ContactResolver store) {
			// Copies the filtered items into a new immutable list on each call.
			return ImmutableList.copyOf(CollectionUtils.filter(super.getItems(store), AddressBookItem.HAS_ACCOUNT_PREDICATE));
		}
	}
}
