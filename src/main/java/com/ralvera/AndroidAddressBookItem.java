/*
 * Wraps one device contact, optionally paired with one account, as an address book item;
 * AddressBook's ItemBuilder makes one of these per matching account through FACTORY. Names,
 * emails, phones and photos come from the contact, while identifier matching uses only the
 * account.
 */
package com.ralvera;

import com.ralvera.core.struct.TAccountFull;
import android.net.Uri;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TAccount;

import java.util.Collections;
import java.util.Set;

public final class AndroidAddressBookItem extends AbstractAddressBookItem {

    public static final BinaryFunction<AndroidContact, TAccountFull, AddressBookItem> FACTORY = new BinaryFunction<AndroidContact, TAccountFull, AddressBookItem>() {
        @Override
        public final AddressBookItem apply2(AndroidContact contact, TAccountFull account) {
            return new AndroidAddressBookItem(contact, account);
        }
    };

	private final AndroidContact addressBookContact;
	private final Optional<TAccountFull> account;

	public AndroidAddressBookItem(AndroidContact item) {
		addressBookContact = item;
		account = Optional.absent();
	}

    public AndroidAddressBookItem(AndroidContact contact, TAccountFull account) {
        this.addressBookContact = contact;
        // A null account gives an item with no account, the same as the one-argument constructor.
        this.account = Optional.fromNullable(account);
    }

    @Override
	public final boolean hasIdentifier(String id) {
		// Only account identifiers count, so an item without an account matches no id, not even
		// its own contact's emails.
		return account.transform(ACCOUNT_IDENTIFIERS_FUNCTION).or(Collections.<String>emptySet()).contains(id);
	}

	@Override
	public final String getLabel() {
		// A null label keeps these items out of the label entries of the index.
		return null;
	}

	@Override
	public final String getDisplayName() {
		// The name is taken, in order, from the contact's real name, the account name, the
		// contact's display name, the first email or phone, and finally the empty string.
		return addressBookContact.realName
				.or(OptionalUtils.flatMapOptional(getAccount(), TAccount.getName))
				.or(addressBookContact.displayName)
				.or(CollectionUtils.getFirst(addressBookContact.getEmailsAndPhones(), ""));
	}

	@Override
	public final Optional<String> getNickname() {
		return addressBookContact.realName;
	}

	@Override
	public final Set<String> getEmails() {
		return addressBookContact.emails;
	}

	@Override
	public final Set<String> getPhones() {
		return addressBookContact.phones;
	}

	@Override
	public final Set<String> getLocalIdentifiers() {
		return addressBookContact.getEmailsAndPhones();
	}

	@Override
	public final Optional<Uri> getPhotoUri() {
		return addressBookContact.avatarPreviewUri;
	}

    @Override
    public final Optional<Uri> getDefaultPhotoUri() {
        return addressBookContact.avatarUri;
    }

    @Override
	public final boolean hasAccount() {
		return account.isPresent();
	}

	@Override
	public final Optional<TAccountFull> getAccount() {
		return account;
	}

	@Override
	public final String toString() {
		return "AndroidAddressBookItem(super=" + super.toString() + ", androidContact=" + addressBookContact
				+ ", account=" + account + ")";
	}

}
