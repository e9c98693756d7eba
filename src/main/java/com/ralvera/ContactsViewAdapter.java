/*
 * Presents one of four lists behind a single adapter, chosen by setViewType: all contacts,
 * contacts with an account, email invites or phone invites. Each call goes to whichever list is
 * currently wrapped, except clear, which empties all four, and filtering, which sends the same
 * query to all four so a later switch finds each list already filtered. idToAddress turns an
 * invite id into its address.
 */
package com.ralvera;

import com.google.common.base.Function;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.google.common.base.Optional;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.android.ui.contacts.invite.InviteAdapter;

import java.util.Collection;
import java.util.Set;

public final class ContactsViewAdapter extends WrapperAdapter<ContactsAdapterApi>
	implements FilterableAdapter, TypedListAdapter, Selection, Lifecycle, StickyListHeadersAdapter {
	private final ContactsTextFilter filter = new ContactsTextFilter();
	private final ContactsListAdapter allContacts;
	/**
	 * Public so the fragment can watch and count the has-account list apart from the one shown.
	 */
	public final ContactsListAdapter wiperContacts;
	final InviteListAdapter emailInvites;
	final InviteListAdapter smsInvites;

	/**
	 * Starts null, so the constructor's setViewType always wraps a list.
	 */
	ContactsViewType viewType;

	public ContactsViewAdapter(AddressBook dataStore, ContactsViewType viewType) {
		allContacts = ContactsListAdapter.create(dataStore, false);
		wiperContacts = ContactsListAdapter.create(dataStore, true);
		emailInvites = new InviteListAdapter(dataStore, InviteAdapter.Type.EMAIL);
		smsInvites = new InviteListAdapter(dataStore, InviteAdapter.Type.PHONE);
		setViewType(viewType);
	}

	@Override
	public final View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
		return getWrappedAdapter().getHeaderView(position, convertView, parent);
	}

	@Override
	public final void selectAll() {
		getWrappedAdapter().selectAll();
	}

	public final void setViewType(ContactsViewType newViewType) {
		Checks.checkNotNull(newViewType);

		// Passing the current type again does nothing, and the wrapped list isn't set again.
		if (viewType != newViewType) {
			this.viewType = newViewType;
			final ContactsAdapterApi newAdapter;

			switch (newViewType) {
				case DEFAULT: newAdapter = allContacts; break;
				case WIPER_ONLY: newAdapter = wiperContacts; break;
				case INVITE_EMAIL: newAdapter = emailInvites; break;
				case INVITE_SMS: newAdapter = smsInvites; break;
				// Any other type throws, so each new view type needs a case here.
				default: throw Exceptions.unsupported("STUB!");
			}

			setWrappedAdapter(newAdapter);
		}
	}

	@Override
	public final void setSelectedIds(Collection items) {
		getWrappedAdapter().setSelectedIds(items);
	}

	@Override
	public final boolean toggleAt(int position) {
		return getWrappedAdapter().toggleAt(position);
	}

	@Override
	public final int getSelectedCount() {
		return getWrappedAdapter().getSelectedCount();
	}

	@Override
	public final long getHeaderId(int position) {
		return getWrappedAdapter().getHeaderId(position);
	}

	@Override
	public final boolean containsItem(Object item) {
		return getWrappedAdapter().containsItem(item);
	}

	@Override
	public final void clear() {
		allContacts.clear();
		wiperContacts.clear();
		emailInvites.clear();
		smsInvites.clear();
	}

	@Override
	public final boolean isSelectedId(final Object id) {
		return getWrappedAdapter().isSelectedId(id);
	}

	@Override
	public final boolean toggle(final Object id) {
		return getWrappedAdapter().toggle((Long) id);
	}

	@Override
	public final boolean isSelected(final Object id) {
		return getWrappedAdapter().isSelected((Long) id);
	}

	@Override
	public final boolean isSelectedPosition(final int position) {
		return getWrappedAdapter().isSelectedPosition(position);
	}

	public final AddressBookItem getContact(int position) {
		// Positions index the currently wrapped list, so the same position gives another item
		// after setViewType.
		return getWrappedAdapter().getItem(position);
	}

	@Override
	public final Set<Long> getSelectedIds() {
		return getWrappedAdapter().getSelectedIds();
	}

	final class ContactsTextFilter extends Filter {
		Optional<CharSequence> queryText = Optional.absent();

		@Override
		protected final FilterResults performFiltering(final CharSequence query) {
			return new FilterResults();
		}

		@Override
		protected final void publishResults(CharSequence query, FilterResults results) {
			// A query that StringUtils2.isEmpty accepts is stored as absent.
			queryText = StringUtils2.isEmpty(query) ? Optional.<CharSequence>absent() : Optional.of(query);

			allContacts.getFilter().filter(query);
			wiperContacts.getFilter().filter(query);
			emailInvites.getFilter().filter(query);
			smsInvites.getFilter().filter(query);
		}
	}

	@Override
	public final int getUnfilteredCount() {
		return getWrappedAdapter().getUnfilteredCount();
	}

	@Override
	public final Filter getFilter() {
		return filter;
	}

	/**
	 * Goes through getContact, so invite lists return the contact part of their row.
	 */
	@Override
	public final Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public final Optional<CharSequence> getFilterConstraint() {
		return filter.queryText;
	}

	public final Function<Long, String> idToAddress = new Function<Long, String>() {
		@Override
		public String apply(Long input) {
			// The id is used as a position in the current invite list; for example, id 3 reads row
			// 3. Non-invite view types give null.
			final int position = input.intValue();

			if (viewType == ContactsViewType.INVITE_EMAIL) {
				return emailInvites.getAddress(position);
			} else if (viewType == ContactsViewType.INVITE_SMS) {
				return smsInvites.getAddress(position);
			} else {
				return null;
			}
		}
	};
}
