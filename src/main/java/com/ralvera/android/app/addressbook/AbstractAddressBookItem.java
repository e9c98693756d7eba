package com.ralvera.android.app.addressbook;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAddressBookItem implements AddressBookItem {
	private static final String DOMAIN_QUALIFIER = "@";

	@Override public int compareTo(AddressBookItem another) {
		String thisName = this.getName();
		boolean nameIsEmail = StringUtils.isBlank(thisName) || thisName.contains(DOMAIN_QUALIFIER);
		String otherName = another.getName();
		boolean otherNameIsEmail = StringUtils.isBlank(otherName) || otherName.contains(DOMAIN_QUALIFIER);
		// Names that are blank or contain "@" sort after real names; within each group order is
		// case-insensitive. A null name counts as email-like and sorts first within that
		// group.
		return nameIsEmail && !otherNameIsEmail ? 1 :
				!nameIsEmail && otherNameIsEmail ? -1 :
				thisName == null ? (otherName == null ? 0 : -1) :
				otherName == null ? 1 : thisName.compareToIgnoreCase(otherName);
	}

}
