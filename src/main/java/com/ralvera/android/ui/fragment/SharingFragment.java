/*
 * Shows a tabbed pager of four track views (search, inbox, outbox, favorites), built once in
 * initPages and kept in the pages map keyed by tab. The inner adapter serves those views by tab
 * index and has a search mode. In search mode it records the tab that was open, shows only that
 * one page and hides the tab strip. onSearchStart and onSearchFinish switch that mode and forward
 * the event to the recorded tab's view. The track views call back into this fragment to open the
 * playlist or search activities, or to start a local search through the main activity's handler.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.ui.music.view.PersistentMediaPlayer;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.music.PlaylistActivity_;
import com.ralvera.android.ui.activity.SearchYoutubeActivity_;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.ui.widget.PagerSlidingTabStrip;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.MyTracksView_;
import com.ralvera.android.ui.widget.sharing.SearchAction;
import com.ralvera.android.ui.widget.sharing.SearchYoutubeTracksView_;
import com.ralvera.android.ui.widget.sharing.SharingTab;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.countries.LanguageSupportUtils;
import com.ralvera.android.utils.search.AbstractSearchHandler;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.youtube.YoutubeChannel;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(value = R.layout.fragment_sharing)
public class SharingFragment extends TrackedFragment implements Filterable, SearchAction, AbstractSearchHandler.Callback {
    private static final Logger log = LoggerFactory.getLogger(SharingFragment.class);

    /**
     * Request codes passed to startActivityForResult; they are consecutive and distinct, so
     * onActivityResult can tell which activity returned.
     */
    public static final int PLAYLIST_ACTIVITY_INTENT = 31349;
    public static final int SEARCH_ACTIVITY_INTENT = PLAYLIST_ACTIVITY_INTENT+1;

    /**
     * Filled once by initPages and never changed later; the adapter, getAdapter and the search
     * callbacks all look views up here by tab.
     */
    protected final Map<SharingTab, View> pages = Maps.newHashMap();

    @Bean
    protected PersistentMediaPlayer persistentPlayer;

    @ViewById
    protected RelativeLayout placeholder;

    @ViewById
    protected ViewPager pager;

    @ViewById
    protected PagerSlidingTabStrip tabs;
    private PagerSlidingTabStrip.PageListener pageListener;

    private PagerAdapter pagerAdapter;

    public static SharingFragment build() {
        return SharingFragment_.builder().build();
    }

    @AfterViews
    protected void init() {
        // Pages must exist before the adapter is attached, because instantiateItem reads them
        // straight from the map.
        initPages();

        pagerAdapter = new PagerAdapter();
        pager.setAdapter(pagerAdapter);

        tabs.setTabCount(SharingTab.list.size());
        tabs.setViewPager(pager);
        // getAdapter and the adapter's getItemPosition and setSearchMode read the current page
        // from this listener, so they depend on init having run.
        pageListener = tabs.getPageListener();

        // For right-to-left languages the pager starts on the last page, index 3 with four pages.
        if (LanguageSupportUtils.isRTL(getActivity()))
            pager.setCurrentItem(pages.size() - 1);
    }

    protected void initPages() {
        Activity activity = getActivity();
        // A single flag tells every track view whether it runs inside the selectable subclass.
        boolean isSelectionMode = this instanceof SharingSelectableFragment;

        pages.put(SharingTab.SEARCH, SearchYoutubeTracksView_.build(activity, this, isSelectionMode));
        pages.put(SharingTab.INBOX, MyTracksView_.build(activity, this, IOMode.IN, isSelectionMode));
        pages.put(SharingTab.OUTBOX, MyTracksView_.build(activity, this, IOMode.OUT, isSelectionMode));
        pages.put(SharingTab.FAVORITE, MyTracksView_.build(activity, this, IOMode.FAVORITE, isSelectionMode));
    }

    @Override
    public FilterableAdapter getAdapter() {
        // Before init, or before any search has recorded a tab, this returns null; a null search
        // tab makes the HashMap lookup return null, which fails the instanceof check.
        if (pageListener != null) {
            View view = pages.get(pagerAdapter.getSearchFragment());
            if (view instanceof Filterable) {
                Filterable filterable = (Filterable) view;
                return filterable.getAdapter();
            }
        }
        return null;
    }

    @Override
    public void onSearchStart() {
        // Search mode is entered first so the current tab is recorded as the search tab before its
        // view is looked up.
        pagerAdapter.setSearchMode(true);

        View view = pages.get(pagerAdapter.getSearchFragment());

        if (view instanceof AbstractSearchHandler.Callback) {
            AbstractSearchHandler.Callback searchable = (AbstractSearchHandler.Callback) view;

            searchable.onSearchStart();
        }
    }

    @Override
    public void onSearchFinish() {
        // The recorded search tab is kept after leaving search mode, so the lookup and the jump
        // below still find the tab where the search began.
        pagerAdapter.setSearchMode(false);

        View view = pages.get(pagerAdapter.getSearchFragment());
        if (view instanceof AbstractSearchHandler.Callback) {
            AbstractSearchHandler.Callback searchable = (AbstractSearchHandler.Callback) view;

            searchable.onSearchFinish();
        }

        // Returns to the tab where the search started without a scroll animation, since the full
        // tab set has just been restored.
        pager.setCurrentItem(SharingTab.indexOfTab(pagerAdapter.getSearchFragment()), false);
    }

    private View getView(int position) {
        return pages.get(SharingTab.tabAtIndex(position));
    }

    /**
     * Serves the views from pages instead of creating them, so each page keeps its state while the
     * pager adds and removes it.
     */
    private class PagerAdapter extends android.support.v4.view.PagerAdapter implements Filterable, PagerSlidingTabStrip.IconTabProvider {
        private boolean searchMode;
        private SharingTab searchFragment;

        @Override
        public int getPageIconResId(int position) {
            // The tab's drawable resource is used as the tab icon.
            return SharingTab.tabAtIndex(position).getIcon();
        }

        @Override
        public int getCount() {
            // In search mode the pager holds a single page, the view of the recorded search tab.
            return isSearchMode() ? 1 : SharingTab.values().length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reads the page selected before the data change, which is needed to decide which
            // existing views can stay.
            View currentView = getView(pageListener.getCurrentPageSelected());

            // The search view moves to position 0 in search mode; the current view keeps its tab
            // index; every other view returns POSITION_NONE and is removed.
            if (isSearchMode() && object == pages.get(searchFragment)) {
                return 0;
            } else if (object == currentView) {
                for (SharingTab tab : SharingTab.list)
                    if (pages.get(tab) == object)
                        return SharingTab.indexOfTab(tab);
            }

            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getView(position);
            container.addView(view);
            return view;
        }

        public void setSearchMode(boolean isSearchMode) {

            // Acts only on a real change, so repeated calls do not record a new tab or trigger
            // extra refreshes.
            if (searchMode != isSearchMode) {
                searchMode = isSearchMode;

                // The tab is recorded only on entering search mode; leaving keeps the old value
                // for onSearchFinish.
                if (searchMode)
                    searchFragment = SharingTab.tabAtIndex(pageListener.getCurrentPageSelected());

                Android.setViewVisible(tabs, !isSearchMode);
                // Forces the pager to call getCount and getItemPosition again with the new mode.
                notifyDataSetChanged();
            }
        }

        @Override
        public FilterableAdapter getAdapter() {
            return SharingFragment.this.getAdapter();
        }

        public SharingTab getSearchFragment() {
            return searchFragment;
        }

        public boolean isSearchMode() {
            return searchMode;
        }
    }

    @Override
    public void onChannelSelected(YoutubeChannel channel, boolean isSelectionMode) {
        Intent intent = new Intent(getActivity(), PlaylistActivity_.class);
        // Passes the channel title and ID to the playlist screen; the selectable subclass adds
        // selection extras to the same intent.
        intent.putExtra("tagName", channel.getTitle());
        intent.putExtra("channelID", channel.getID());

        startActivityForResult(intent, PLAYLIST_ACTIVITY_INTENT);
    }

    @Override
    public void onSearchYoutube(boolean isSelectionMode) {
        Intent intent = new Intent(getActivity(), SearchYoutubeActivity_.class);

        startActivityForResult(intent, SEARCH_ACTIVITY_INTENT);
    }

    @Override
    public void onSearchLocal(IOMode ioMode, SearchType searchType) {
        // Goes through the running main activity's search handler and makes this fragment its
        // callback, so search start and finish come back to onSearchStart and onSearchFinish.
        SearchHandler searchHandler = MainActivity.getInstance().get().getSearchHandler();
        searchHandler.setCallback(SharingFragment.this);
        searchHandler.startSearch(searchType);
    }

    @Override
    public void onBrowseMusicSelected() {
        pager.setCurrentItem(SharingTab.indexOfTab(SharingTab.SEARCH));
    }

}
