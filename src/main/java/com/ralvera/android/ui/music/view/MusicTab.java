/*
 * Tabs of the music pager, in page order, each carrying a view id, a tab icon and the analytics
 * source recorded when a song is picked from that tab.
 */
package com.ralvera.android.ui.music.view;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.AbstractTabPagerAdapter;

import java.util.Arrays;
import java.util.List;

public enum MusicTab implements AbstractTabPagerAdapter.TabItem {

    DISCOVER(R.id.discovery_tab_id, R.drawable.ic_tab_search, Properties.SongSelectedFrom.FROM_DISCOVER),
    INBOX(R.id.inbox_tab_id, R.drawable.ic_tab_inbox, Properties.SongSelectedFrom.FROM_INBOX),
    OUTBOX(R.id.outbox_tab_id, R.drawable.ic_tab_outbox, Properties.SongSelectedFrom.FROM_OUTBOX),
    FAVORITE(R.id.favorite_tab_id, R.drawable.ic_tab_favorite, Properties.SongSelectedFrom.FROM_FAVORITES);
    
    /**
     * An immutable copy of values() in declaration order, for code that needs the tabs as a List.
     */
    public static List<MusicTab> list = ImmutableList.copyOf( Arrays.asList( values()));
    
    private final int icon;
    private final int label;
    private final int id;

    /**
     * Source value passed to analytics to show which tab a song was selected from.
     */
    private final Properties.SongSelectedFrom method;

    private MusicTab(int id, int icon, Properties.SongSelectedFrom method) {
        this.id = id;
        this.icon = icon;
        // Every tab gets label 0, so getLabel returns 0 for all four.
        this.label = 0;
        this.method = method;
    }
    
    @Override
    public final int getIcon() { return icon; }

    public final int getId() { return id; }

    @Override
    public final int getLabel() { return label; }

    public final Properties.SongSelectedFrom getMethod() { return method; }
}
