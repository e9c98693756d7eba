/*
 * Adapts a contact-list binder to address-book invite rows: it creates an AddressBookInviteView
 * and fills it from a pair whose right side is the address-book entry and whose left side is a
 * string.
 */
package com.ralvera;

import android.content.Context;
import android.view.View;

import com.ralvera.android.ui.contacts.invite.AddressBookInviteView;
import com.ralvera.android.ui.contacts.invite.InviteAdapter;

import org.apache.commons.lang3.tuple.Pair;

public final class AddressBookInviteItem extends ContactItemBinder {


    public AddressBookInviteItem(final InviteAdapter adapter) {
        super(adapter);
    }

    @Override
    public final View createView(final Context context) {
        return AddressBookInviteView.create(context);
    }

    @Override
    public final void bindView(final View view, final Object item, final boolean isChecked) {
        // The view is cast without a check, so it must come from createView.
        final AddressBookInviteView addressBookView = (AddressBookInviteView) view;
        // Each item must be a Pair<String, AddressBookItem>. The right element is passed first to
        // bindContact, then the left string, then the checked flag.
        @SuppressWarnings("unchecked")
        final Pair<String, AddressBookItem> result = (Pair<String, AddressBookItem>) item;
        addressBookView.bindContact(result.getRight(), result.getLeft(), isChecked);
    }

}
