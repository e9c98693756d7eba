package com.ralvera;

/**
 * The combined set of abilities each list the ContactsViewAdapter can wrap must have.
 */
public interface ContactsAdapterApi extends FilterableAdapter, TypedListAdapter<AddressBookItem>, Selection<Long>, Lifecycle, StickyListHeadersAdapter {
}
