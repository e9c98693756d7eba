/*
 * Lists contacts that can still be added to a group: unarchived contacts from the contact archive
 * that are not in the member list. It watches the member list and reloads from the archive on
 * every change until clear removes the observer. Filtering matches the contact name, and selection
 * calls go to an AdapterSelection helper. Rows are drawn by a ContactCellBinder.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public final class GroupMemberListAdapter extends FilterableObservableAdapter implements FilterableAdapter, Selection
{
	private final ContactArchive contactArchive;
	private final MemberList memberList;

	private final Observer<MemberList> observer = new ObserverCallback();
	private final AdapterSelection adapterHelper = AdapterSelection.of(this);
	@SuppressWarnings("unused")
	private final EmptyHolder spacer = new EmptyHolder();
	private final ItemViewBinder<? extends View, Contact> cellRenderer;

	public GroupMemberListAdapter(final ContactArchive contactArchive, final MemberList memberList)
	{
		// MembersFunction works out the rows from the archive each time the base adapter loads.
		super(contactArchive, new MembersFunction(memberList));

		this.cellRenderer = new ContactCellBinder(this);

		this.contactArchive = contactArchive;
		this.memberList = memberList;

		// Stays registered until clear; without that call the member list keeps a reference to
		// this adapter.
		this.memberList.addObserver(observer);
	}

	final class ObserverCallback implements Observer<MemberList>
	{
		@Override
		public void handleUpdate(MemberList source)
		{
			// Any member change reloads the whole candidate list, so newly added members drop out
			// of it.
			load(contactArchive);
		}
	}

	static final class MembersFunction implements Function<ContactArchive, List<Contact>>
	{
        private final MemberList memberList;

        MembersFunction(final MemberList memberList)
        {
            this.memberList = memberList;
        }

        @Override
        public List<Contact> apply(@Nonnull final ContactArchive input)
        {
            // Contacts that are not yet members
            return ImmutableList.copyOf(CollectionUtils.filter(input.unarchivedList(), Predicates.not(Predicates.in(memberList.members))));
        }
    }

	@Override
	public void selectAll()
	{
		adapterHelper.selectAll();
	}

	@Override
	public void setSelectedIds(Collection ids)
	{
		adapterHelper.setSelectedIds(ids);
	}

	@Override
	public boolean toggleAt(int position)
	{
		return adapterHelper.toggleAt(position);
	}

	@Override
	public boolean matchesFilter(Object o, CharSequence constraint)
	{
		Contact contact = (Contact) o;

		// Filters on the name, which is the same text the cell highlights.
		return StringUtils2.contains(contact.getName(), constraint);
	}


	@Override
	public int getSelectedCount() { return adapterHelper.getSelectedCount(); }


	@Override
	public boolean isSelected(Object id)
	{
		// Ids must be Long; any other type throws a ClassCastException.
		Long value = (Long)id;

		return adapterHelper.isSelected(value);
	}

	@Override
	public void clear()
	{
		memberList.removeObserver(observer);
		// The observer is removed before the base clear, so no reload runs after the adapter is
		// emptied.
		super.clear();
	}


	@Override
	public boolean isSelectedPosition(int position) { return adapterHelper.isSelectedPosition(position); }

	@Override
	public boolean toggle(Object id)
	{
		Long value = (Long)id;

		return adapterHelper.toggle(value);
	}


	/**
	 * A read-only view over the helper's set, so later selection changes show through it.
	 */
	@Override
	public Set<Long> getSelectedIds() { return Collections.unmodifiableSet(adapterHelper.selectedIds); }


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return cellRenderer.getView(position, convertView, parent);
	}
}
