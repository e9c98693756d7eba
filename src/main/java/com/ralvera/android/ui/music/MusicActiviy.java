/*
 * A tabbed music screen built on AbstractToolbarActivity, with one page per MusicTab and a back
 * arrow that finishes the activity. TabAdapter builds each page's fragment, passing
 * getShareCallback into it. Here that callback is absent; a subclass can supply a MediaSource.
 * While pages report a selection in progress, paging and the tab bar are turned off.
 */
package com.ralvera.android.ui.music;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.ui.AbstractToolbarActivity;
import com.ralvera.android.ui.music.view.EmptyShareView;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.DiscoveryFragment;
import com.ralvera.MediaSource;
import com.ralvera.MusicSearchHandler;
import com.ralvera.SearchHandler;
import com.ralvera.SearchResultsFragment;
import com.ralvera.TabPagerAdapter;

public class MusicActiviy extends AbstractToolbarActivity {

    private final SearchHandler selection = new MusicSearchHandler();

    TabAdapter tabAdapter;

    @Override
    public final void setupTabs() {
        // The adapter is created before super.setupTabs so getPagerAdapter already returns it
        // during setup; viewPager must be set before this call.
        tabAdapter = new TabAdapter(this, viewPager);
        super.setupTabs();
        toolbar.setNavigationIcon(R.drawable.actionbar_back_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final SearchHandler getSearchHandler() {
        return selection;
    }

    @Override
    public final TabPagerAdapter getPagerAdapter() {
        return tabAdapter;
    }

    /**
     * Absent here, so the fragments below get no MediaSource; subclasses override it to supply
     * one.
     */
    protected Optional<MediaSource> getShareCallback() {
        return Optional.absent();
    }

    public final class TabAdapter
            extends TabPagerAdapter<MusicTab>
            implements EmptyShareView.BrowseListener {
        public TabAdapter(AppCompatActivity activity, ViewPager pager) {
            super(activity, pager);
        }

        @Override
        public final Fragment createFragment(int position) {
            // Stays null for any tab the switch does not list.
            Fragment fragment = null;

            switch (getTab(position)) {
                case INBOX:
                    // Inbox, outbox and favorite pages share one fragment type and differ only by
                    // IOMode; the adapter is passed as the browse listener.
                    fragment = SearchResultsFragment.create(getShareCallback(), IOMode.IN, this);
                    break;
                case OUTBOX:
                    fragment = SearchResultsFragment.create(getShareCallback(), IOMode.OUT, this);
                    break;
                case DISCOVER:
                    fragment = DiscoveryFragment.create(getShareCallback());
                    break;
                case FAVORITE:
                    fragment = SearchResultsFragment.create(getShareCallback(), IOMode.FAVORITE, this);
                    break;
            }

            return fragment;
        }

        @Override
        public final void updateSelectionState(boolean selecting) {
            MusicActiviy.this.setPagingEnabled(!selecting);
            MusicActiviy.this.setTabLayoutVisible(!selecting);
            super.updateSelectionState(selecting);
        }

        @Override
        public final ImmutableList<MusicTab> getItems() {
            // Tabs appear in the order MusicTab declares its values, and indexOf positions follow
            // that order.
            return ImmutableList.copyOf(MusicTab.values());
        }

        @Override
        public final void onBrowse() {
            // Browsing from an empty page jumps to the DISCOVER tab.
            viewPager.setCurrentItem(indexOf(MusicTab.DISCOVER));
        }

        public final void onReset() {
            // Do nothing
        }
    }

}
