/*
 * Defines the feed's two tabs, each binding a view id to a label string resource for a tab pager.
 */
package com.ralvera.android.ui.movie.activity;

import com.ralvera.android.R;
import com.ralvera.AbstractTabPagerAdapter;

public enum FeedActivityTabs implements AbstractTabPagerAdapter.TabItem {
    FEATURED(R.id.featured_tab_id, R.string.movie_tab_featured),
    RECENT(R.id.recent_tab_id, R.string.movie_tab_recent);

    private final int id;
    private final int label;
    /**
     * Zero means no icon resource for either tab.
     */
    private final int icon = 0;

    FeedActivityTabs(final int id, final int label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public final int getIcon() {
        return icon;
    }

    public final int getId() {
        return id;
    }

    @Override
    public final int getLabel() {
        return label;
    }
}
