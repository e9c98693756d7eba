/*
 * Hosts the music pages in a pager that cannot be swiped, with a segment switcher kept in sync,
 * one page per MusicTab value. MusicPagerAdapter creates the pages: the discover tab gets a
 * DiscoveryFragment, and the inbox, outbox and favorite tabs get a SearchResultsFragment in the
 * matching IOMode. All pages start with an absent selection. Search handler and selection provider
 * requests go only to the page currently shown, and only if it is EventRegistrable. setupPager
 * must run before those methods, since they dereference pagerAdapter.
 */
package com.ralvera;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.music.view.EmptyShareView;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.MusicPageSwitcher;
import com.ralvera.android.ui.music.view.SegmentToPageListener;
import com.ralvera.android.ui.music.view.PageToSegmentListener;
import com.ralvera.android.ui.music.view.MusicTab;
import com.ralvera.android.ui.util.view.BlockingViewPager;

import java.util.Iterator;

public class MusicTabsFragment extends BaseActivityFragment implements EventRegistrable {
    private final SearchHandler searchHandler = new MusicSearchHandler();
    protected MusicPageSwitcher pageSwitcher;
    protected BlockingViewPager viewPager;
    private MusicTabsFragment.MusicPagerAdapter pagerAdapter;

    public static MusicTabsFragment create() {
        return new MusicFragment.Builder().build();
    }

    /**
     * Always absent, so pages created by this fragment start outside selection mode.
     */
    protected static Optional<MediaSource> defaultSelection() {
        return Optional.absent();
    }

    @Override
    public final void applySearchHandler(SearchHandler handler) {
        // Absent when the current page has not been created or is not EventRegistrable, so the
        // loop runs at most once.
        Iterator iterator = OptionalUtils.keepType(Optional.fromNullable(this.pagerAdapter.getFragmentAt(this.viewPager.getCurrentItem())), EventRegistrable.class).asSet().iterator();

        while (iterator.hasNext()) {
            EventRegistrable eventsHandler = (EventRegistrable) iterator.next();
            eventsHandler.applySearchHandler(handler);
        }

    }

    protected final void setupPager() {
        this.pagerAdapter = new MusicPagerAdapter(this, this.viewPager);
        this.viewPager.setAdapter(this.pagerAdapter);
        // With swiping off, page changes come only from the switcher or from onBrowse; an
        // offscreen limit of 1 keeps one neighbouring page alive on each side.
        this.viewPager.setSwipingEnabled(false);
        this.viewPager.setOffscreenPageLimit(1);
        // keeps the segment switcher and the pager in sync in both directions
        MusicPageSwitcher switcher = this.pageSwitcher;
        ViewPager pager = this.viewPager;
        switcher.setOnCurrentSegmentChangedListener(new SegmentToPageListener(switcher, pager));
        pager.addOnPageChangeListener(new PageToSegmentListener(switcher));
        // Brings the switcher to the pager's starting page.
        switcher.setCurrentSegment(pager.getCurrentItem());
    }

    public final void setSwitcherVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(this.pageSwitcher, visible);
    }

    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        // Absent when the current page is missing or not EventRegistrable.
        final Optional<EventRegistrable> page = OptionalUtils.keepType(Optional.fromNullable(this.pagerAdapter.getFragmentAt(this.viewPager.getCurrentItem())), EventRegistrable.class);
        return page.isPresent() ? page.get().getSelectionProvider() : Optional.<FilterableAdapter>absent();
    }

    public final class MusicPagerAdapter extends TabPagerAdapter<MusicTab> implements EmptyShareView.BrowseListener {
        public MusicPagerAdapter(MusicTabsFragment parent, ViewPager pager) {
            // Needs the parent to have an activity, since get on an absent Optional throws. The
            // child fragment manager nests the pages inside this fragment.
            super((AppCompatActivity) parent.getActivityOptional().get(), parent.getChildFragmentManager(), pager);
        }

        @Override
        public final Fragment createFragment(int position) {
            MusicListFragment fragment;
            // For example, the INBOX tab yields a SearchResultsFragment in IOMode.IN with this
            // adapter as its browse callback; any tab not listed yields null.
            switch (this.getTab(position)) {
                case DISCOVER:
                    fragment = DiscoveryFragment.create(MusicTabsFragment.defaultSelection());
                    break;
                case INBOX:
                    fragment = SearchResultsFragment.create(MusicTabsFragment.defaultSelection(), IOMode.IN, this);
                    break;
                case OUTBOX:
                    fragment = SearchResultsFragment.create(MusicTabsFragment.defaultSelection(), IOMode.OUT, this);
                    break;
                case FAVORITE:
                    fragment = SearchResultsFragment.create(MusicTabsFragment.defaultSelection(), IOMode.FAVORITE, this);
                    break;
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public final void updateSelectionState(boolean inSelectionMode) {
            // The switcher is hidden while in selection mode and shown again when it ends, before
            // the base adapter handles the change.
            MusicTabsFragment.this.setSwitcherVisible(!inSelectionMode);
            super.updateSelectionState(inSelectionMode);
        }

        @Override
        public final ImmutableList<MusicTab> getItems() {
            // The pages follow the declaration order of MusicTab, which fixes the positions that
            // createFragment and indexOf use.
            return ImmutableList.copyOf(MusicTab.values());
        }

        public final void onTabsChanged() {
        }

        @Override
        public final void onBrowse() {
            // Called from an empty share view to jump to the discover tab.
            MusicTabsFragment.this.viewPager.setCurrentItem(this.indexOf(MusicTab.DISCOVER));
        }
    }
}
