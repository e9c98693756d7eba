/*
 * Renders one address-book row in an invite list, showing the contact's name, one chosen address
 * as a subtitle and a check mark for selection. The avatar and options come from the shared base
 * view.
 */
package com.ralvera.android.ui.contacts.invite;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AddressBookItem;
import com.ralvera.StringUtils2;
import com.ralvera.android.ui.contacts.AbstractAddressBookView;

public class AddressBookInviteView extends AbstractAddressBookView {
	
	
	/**
	 * Builds through the generated subclass, which inflates the layout and binds the child views.
	 * bindContact depends on those fields already being set.
	 */
	public static AddressBookInviteView create(Context context) {
		return AddressBookInviteView_.build(context);
	}
	
	
	protected TextView subtitle;
	protected CheckedTextView checkBox;
	
	
	public AddressBookInviteView(Context context) {
		super(context);
	}
	
	
	/**
	 * The name is normalized once, and that same string feeds both the label and the avatar
	 * binding.
	 */
	public final void bindContact(AddressBookItem contact, String address, boolean selected) {
		String displayName = StringUtils2.normalize(contact.getDisplayName());
		
		this.nameView.setText(displayName);
		this.subtitle.setText(StringUtils2.normalize(address));
        this.checkBox.setChecked(selected);
        bindNameImageAndOptions(displayName, contact.getAvatarId(), Optional.of(contact));
	}
	
}
