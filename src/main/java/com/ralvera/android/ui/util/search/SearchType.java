/*
 * Lists the kinds of search a screen offers, each carrying the string resource id that is used as
 * its label.
 */
package com.ralvera.android.ui.util.search;

import com.ralvera.android.R;

public enum SearchType {

	CHATS(R.string.messages_search_hint),
	GROUPS(R.string.groups_search_hint),
	CONTACTS(R.string.contacts_search_hint),
	USERNAMES(R.string.usernames_search_hint),
	YOUTUBE(R.string.sharing_search_hint),
	MY_TRACKS(R.string.sharing_filter_search),
	MOVIES(R.string.movies_search_hint);

	public final int label;

	SearchType(int label) {
		this.label = label;
	}
}
