/*
 * Pager adapter with a browse mode. selectedPosition holds the tab that was current when browsing
 * began, or -1 outside browsing. updateSelectionState switches the mode, refreshes the data and
 * sets the action bar icon. findCurrentTabController locates the fragment of the browsed or
 * current tab and gets its tab controller.
 */
package com.ralvera;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import android.support.v4.app.FragmentManager;

public abstract class TabPagerAdapter<T extends AbstractTabPagerAdapter.TabItem> extends AbstractTabPagerAdapter<T> implements FragmentHolder {
    private final AppCompatActivity activity;
    private final ViewPager viewPager;
    /**
     * -1 means not browsing; any value of zero or more is the browsed tab.
     */
    public int selectedPosition = -1;
    private boolean suppressNotify;

    public TabPagerAdapter(final AppCompatActivity activity, final ViewPager viewPager) {
        this(activity, activity.getSupportFragmentManager(), viewPager);
    }

    public TabPagerAdapter(final AppCompatActivity activity, FragmentManager fragmentManager, final ViewPager viewPager) {
        super(activity, fragmentManager);
        
        this.activity = activity;
        this.viewPager = viewPager;
    }

    private boolean onBrowse() {
        return selectedPosition >= 0;
    }

    public void updateSelectionState(boolean browse) {
        if (onBrowse() != browse) {
            // True only around the notifyDataSetChanged below.
            suppressNotify = true;
            
            // Entering browse captures the current page; leaving it resets to -1. Data is
            // refreshed only when the position actually changes.
            int newPosition = browse ? viewPager.getCurrentItem() : -1;
            if (selectedPosition != newPosition) {
                selectedPosition = newPosition;
                notifyDataSetChanged();
            }
            suppressNotify = false;
            
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                // Out-of-range positions give no icon: with 3 tabs, a selectedPosition of 3 yields
                // 0.
                int iconRes = selectedPosition < 0 || selectedPosition >= getCount()
                        ? 0
                        : getTab(selectedPosition).getIcon();
                // Icon 0 clears the bar icon, as happens on leaving browse or when a tab has no
                // positive icon id.
                if (iconRes <= 0 || !browse) {
                    bar.setIcon(0);
                } else {
                    bar.setIcon(iconRes);
                }
            }
        }
    }
    
    public final Fragment getFragmentAt(int position) {
        // Rebuilds the tag FragmentPagerAdapter gives its fragments: pager id 7 and position 2
        // give "android:switcher:7:2".
        return fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
    }

    @Override
    public final Optional<FilterableAdapter> findCurrentTabController() {
        // While browsing, the captured tab wins over the pager's current page.
        final int position = onBrowse() ? selectedPosition : viewPager.getCurrentItem();
        Optional<Object> currentFragment = Optional.<Object>fromNullable(getFragmentAt(position));

        return OptionalUtils.flatMapOptional(OptionalUtils.filterByType(currentFragment, PagedFragment.class),
                PagedFragment.tabControllerFunction);
    }
}
