/*
 * Adapts an AndroidContact to the address-book item contract by forwarding accessors and setters
 * to the wrapped contact, leaving social and registration behaviour to subclasses. Setters change
 * the wrapped contact object itself, so anything holding the same contact sees the change.
 */
package com.ralvera.android.app.addressbook;

import android.net.Uri;

import com.google.common.base.Optional;
import com.ralvera.android.app.addressbook.impl.AndroidContact;

import java.util.Set;

public abstract class AndroidAddressBookItem extends AbstractAddressBookItem {
	private final AndroidContact androidContact;

	public AndroidAddressBookItem(AndroidContact androidContact)
	{
		this.androidContact = androidContact;
	}

	@Override
	public Optional<Uri> getAvatarPreviewUri() {
		return androidContact.getAvatarPreviewUri();
	}

	@Override
	public Optional<Uri> getAvatarUri() {
		return androidContact.getAvatarUri();
	}

	public Optional<String> getDisplayName() {
		return androidContact.getDisplayName();
	}

	@Override
	public Set<String> getEmails() {
		return androidContact.getEmails();
	}

	@Override
	public Set<String> getEmailsAndPhones() {
		return androidContact.getEmailsAndPhones();
	}

	public String getFirstOfContactDetails() {
		return androidContact.getFirstOfContactDetails();
	}

	@Override
	public long getID() {
		return androidContact.getID();
	}

	@Override
	public String getName() {
		// AndroidAddressBook.Item overrides this with its own fallback chain, so this plain
		// contact name applies only where it is not overridden.
		return androidContact.getName();
	}

	@Override
	public Set<String> getPhones() {
		return androidContact.getPhones();
	}

	public Set<Long> getRawIDs() {
		return androidContact.getRawIDs();
	}

	@Override
	public Optional<String> getRealName() {
		return androidContact.getRealName();
	}

	public boolean isValid() {
		return androidContact.isValid();
	}

	public AndroidContact merge(AndroidContact other) {
		// Returns whatever the contact's merge returns; this item keeps wrapping its original
		// contact, since the field is final.
		return androidContact.merge(other);
	}

	public void setAvatarPreviewUri(Optional<Uri> avatarPreviewUri) {
		androidContact.setAvatarPreviewUri(avatarPreviewUri);
	}

	public void setAvatarUri(Optional<Uri> avatarUri) {
		androidContact.setAvatarUri(avatarUri);
	}

	public void setDisplayName(Optional<String> displayName) {
		androidContact.setDisplayName(displayName);
	}

	public void setID(long ID) {
		androidContact.setID(ID);
	}

	public void setRealName(Optional<String> realName) {
		androidContact.setRealName(realName);
	}
}
