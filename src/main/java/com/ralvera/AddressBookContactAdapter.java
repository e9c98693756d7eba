/*
 * Binds address book contacts into contact row views for a contacts list adapter, passing each
 * row's checked state to the view's own binding.
 */
package com.ralvera;

import android.content.Context;
import android.view.View;

import com.ralvera.android.ui.contacts.AddressBookContactView;

public final class AddressBookContactAdapter extends ContactItemBinder<AddressBookContactView, AddressBookItem> {
	public AddressBookContactAdapter(final ContactsListAdapter adapter) {
		super(adapter);
	}

	@Override
	public final AddressBookContactView createView(Context context) {
		// Each new row view is made with the same two fixed flags.
		return AddressBookContactView.createWithFlags(context, true, false);
	}

	@Override
	public final void bindView(AddressBookContactView view, AddressBookItem item, boolean isChecked) {
		view.bindContact(item, isChecked);
	}
}
