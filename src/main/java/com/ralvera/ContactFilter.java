/*
 * A contact matches when its display name contains the query, ignoring case.
 */
package com.ralvera;

public final class ContactFilter {
	public static boolean matches(final AddressBookItem item, final CharSequence queryText) {
		return StringUtils2.containsIgnoreCase(item.getDisplayName(), queryText);
	}
}
