/*
 * Shows the contacts of a MemberList in a RecyclerView, each with a remove action, and writes
 * removals back to that list. Rows come from MembersFunction, which copies the current members.
 * onBindViewHolder fills each RemoveContactView with the contact's name, avatar ID and
 * address-book entry. When a view reports a removal, onRemove rebuilds memberList.members without
 * that contact and notifies the list's observers.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.groups.view.RemoveContactView;

import javax.annotation.Nonnull;

public final class RemoveContactAdapter extends ItemListAdapter implements RemoveContactView.RemoveListener {
    private static final Function<MemberList, ImmutableList<? extends Contact>> ITEMS_FUNCTION = new MembersFunction();
    private final AddressBook contactStore;
    private final MemberList memberList;

    public RemoveContactAdapter(final MemberList memberList) {
        super(memberList, ITEMS_FUNCTION);

        this.contactStore = WiperApplication.getInstance().addressBook;
        this.memberList = memberList;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final Context context = parent.getContext();
        // Passing this adapter as the view's listener makes the view's remove action call
        // onRemove.
        final RemoveContactView removeContactView = RemoveContactView.create(context, this);

        return new TypedViewHolder<>(removeContactView);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from onCreateViewHolder, which only builds this holder type, so the
        // cast holds.
        @SuppressWarnings("unchecked") final TypedViewHolder<RemoveContactView> viewHolder = (TypedViewHolder<RemoveContactView>) holder;
        final Contact contact = (Contact) this.getItem(position);

        final RemoveContactView removeContactView = viewHolder.view;

        final Optional<AddressBookItem> addressBookItem = this.contactStore.findByRecord(contact);

        // The contact is stored on the view so that its remove action can report which contact to
        // remove.
        removeContactView.contact = contact;
        // A null name is shown as empty text and is also passed on empty.
        final String name = StringUtils2.nullToEmpty(contact.getName());
        removeContactView.nameView.setText(name);
        removeContactView.bindNameImageAndOptions(name, Optional.fromNullable(contact.getAvatarId()), addressBookItem);
    }

    @Override
    public final void onRemove(final Optional<Contact> contactToRemove) {
        // Absent input does nothing. Present input removes every member equal to the contact; for
        // example, members [A, B, A] with contact A leave [B].
        for (Contact contact : contactToRemove.asSet()) {
            (this).memberList.members = ImmutableList.copyOf(CollectionUtils.filter((this).memberList.members, Predicates.not(Predicates.equalTo(contact))));
            (this).memberList.notifyObservers();
        }
    }

    static final class MembersFunction implements Function<MemberList, ImmutableList<? extends Contact>> {

        @Override
        public final ImmutableList<? extends Contact> apply(@Nonnull final MemberList input) {
            // Each call takes a fresh immutable copy of the members, so rows show the list as it
            // was at that call.
            return ImmutableList.copyOf(input.members);
        }
    }
}
