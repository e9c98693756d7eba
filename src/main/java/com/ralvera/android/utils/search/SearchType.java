/*
 * Search kinds, each carrying the string resource id that startSearch loads as the search box
 * hint.
 */
package com.ralvera.android.utils.search;

import com.ralvera.android.R;

public enum SearchType {
    MESSAGES(R.string.messages_search_hint),
    CONTACTS(R.string.contacts_search_hint),
    YOUTUBE(R.string.sharing_search_hint),
    MY_TRACKS(R.string.sharing_filter_search);

    public final int label;

    private SearchType(int label) {
        this.label = label;
    }

}
