package com.ralvera;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Joins filtering, typed items, Long selection, lifecycle and sticky headers in one contract.
 */
public interface ContactsAdapterApi extends FilterableAdapter, TypedListAdapter<AddressBookItem>, Selection<Long>, Lifecycle, StickyListHeadersAdapter {
}
