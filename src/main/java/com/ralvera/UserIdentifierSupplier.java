/*
 * Turns a fixed list of address book items into server lookup identifiers, one per email and one
 * per phone, each carrying the item's display name. The list is taken at construction and read
 * again on every get.
 */
package com.ralvera;

import com.google.common.collect.Lists;

import java.util.List;
import com.google.common.base.Supplier;

public final class UserIdentifierSupplier implements Supplier<List<UserIdentifier>>
{
	final ExistingUsersProvider owner;
	final List<AddressBookItem> items;

	public UserIdentifierSupplier(ExistingUsersProvider provider, List<AddressBookItem> items) {
		owner = provider;
		this.items = items;
	}


	@Override
	public List<UserIdentifier> get()
	{
		final List<UserIdentifier> list = Lists.newArrayListWithCapacity(items.size());

		for (final AddressBookItem item : items)
		{
			final String contactName = item.getDisplayName();

			for (final String mail : item.getEmails())
			{
				list.add(UserIdentifier.of(contactName, mail, null));
			}

			for (final String phone : item.getPhones())
			{
				list.add(UserIdentifier.of(contactName, null, phone));
			}
		}
		return list;
	}

}
