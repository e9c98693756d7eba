/*
 * Defines the six tabs of the main screen as constant data, each pairing a view id, an icon
 * drawable and a label string resource with an optional search type. The icon and label are
 * exposed through the getters of the pager adapter's tab item interface.
 */
package com.ralvera.android.ui;

import com.google.common.base.Optional;
import com.ralvera.AbstractTabPagerAdapter;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.search.SearchType;

public enum MainActivityTab implements AbstractTabPagerAdapter.TabItem
{
    /**
     * Only the chats, groups and contacts tabs carry a search type. For the other three,
     * getSearchType returns absent, so callers must check isPresent before calling get.
     */
    CHATS (R.id.chats_tab_id, R.drawable.ic_tab_messages, R.string.chats, Optional.of(SearchType.CHATS)),
    GROUPS (R.id.groups_tab_id, R.drawable.ic_tab_groups, R.string.groups, Optional.of(SearchType.GROUPS)),
    CONTACTS (R.id.contacts_tab_id, R.drawable.ic_tab_contacts, R.string.contacts, Optional.of(SearchType.CONTACTS)),
    VIDEO (R.id.movie_tab_id, R.drawable.ic_tab_movie, R.string.movies, Optional.<SearchType>absent()),
    MUSIC (R.id.music_tab_id, R.drawable.ic_tab_music, R.string.music, Optional.<SearchType>absent()),
    MORE (R.id.more_tab_id, R.drawable.ic_tab_more, R.string.more, Optional.<SearchType>absent());

    private final int id;
    private final int icon;
    private final int label;
    private final Optional<SearchType> searchType;


    MainActivityTab (final int id, final int icon, final int label, final Optional<SearchType> searchType)
    {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.searchType = searchType;
    }


    @Override
    public final int getIcon ()
    {
        return icon;
    }


    public final int getId ()
    {
        return id;
    }


    @Override
    public final int getLabel ()
    {
        return label;
    }


    /**
     * Returns the Optional stored at construction, which is never null.
     */
    public final Optional<SearchType> getSearchType ()
    {
        return searchType;
    }
}
