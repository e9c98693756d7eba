/*
 * Defines one address-book entry: its identity, name, contact details, avatar URIs and server
 * account state. Shared Guava predicates and functions filter or map entries by these accessors.
 * Entries are Comparable, so a list of them can be sorted by natural order.
 */
package com.ralvera.android.app.addressbook;

import com.ralvera.FlakeId;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.ralvera.core.struct.TAccountFull;

import java.util.Map;
import java.util.Set;

public interface AddressBookItem extends Comparable<AddressBookItem>
{
	class HasEmails implements Predicate<AddressBookItem> {
		@Override public boolean apply(AddressBookItem input) {
			return !input.getEmails().isEmpty();
		}
	}
	HasEmails hasEmails = new HasEmails();

	class HasPhones implements Predicate<AddressBookItem> {
		@Override public boolean apply(AddressBookItem input) {
			return !input.getPhones().isEmpty();
		}
	}
	HasPhones hasPhones = new HasPhones();

	Optional<FlakeId> getAvatarID();

	Map<String, TAccountFull> accounts();

	class IsWiperUser implements Predicate<AddressBookItem> {
		@Override
		public boolean apply(AddressBookItem input)
		{
			return input.isWiperUser();
		}
	}
	IsWiperUser isWiperUser = new IsWiperUser();

	/**
	 * Accepts an item that is either a registered user or a social friend; AndroidAddressBook
	 * builds its registered list with this predicate.
	 */
	class IsWiperOrSocialUser implements Predicate<AddressBookItem> {

		@Override
		public boolean apply(AddressBookItem input)
		{
			return input.isWiperUser() || input.isSocialFriend();
		}
	}
	IsWiperOrSocialUser isWiperOrSocialUser = new IsWiperOrSocialUser();

	class GetAvatarUri implements Function<AddressBookItem, Optional<Uri>> {
		@Override public Optional<Uri> apply(AddressBookItem input) {
			// Falls back to the preview URI when the full avatar URI is absent, so the result is
			// absent only when both are.
			return input.getAvatarUri().or(input.getAvatarPreviewUri());
		}
	}
	GetAvatarUri getAvatarUri = new GetAvatarUri();

	class GetAvatarPreviewUri implements Function<AddressBookItem, Optional<Uri>> {
		@Override public Optional<Uri> apply(AddressBookItem input) {
			return input.getAvatarPreviewUri();
		}
	}
	GetAvatarPreviewUri getAvatarPreviewUri = new GetAvatarPreviewUri();

	long getID();

	String getName();

	boolean isSocialFriend();

	boolean isWiperUser();

	/**
	 * Checks one given identifier rather than all of the item's own details, unlike the
	 * no-argument form.
	 */
	boolean isWiperUser(String identifier);

	Optional<String> getRealName();

	Optional<Uri> getAvatarPreviewUri();

	Optional<Uri> getAvatarUri();

	Set<String> getEmails();

	Set<String> getPhones();

	Set<String> getEmailsAndPhones();

	String getSocialID();
}
