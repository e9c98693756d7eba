/*
 * Base for activities whose action bar uses tab navigation. initializeTabs switches to tab mode
 * and lets the subclass add its tabs once, guarded by a flag. After that, each resume and each
 * configuration change removes and re-adds the same tab objects and restores the selected index.
 */
package com.ralvera.android.ui.activity.base;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.google.common.collect.Lists;
import com.ralvera.utils.CodeStyle;

import java.util.List;

public abstract class WiperActivityWithTabs extends WiperActivity {

    private boolean tabsInitialized;

    /**
     * Does nothing once the flag is set, so repeat calls never add tabs twice.
     */
    protected void initializeTabs() {
        if (!tabsInitialized) {
            final ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            addTabs(actionBar);
            tabsInitialized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        maybeReinitializeTabs();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        maybeReinitializeTabs();
    }

    protected void invalidateTabs() {
        final ActionBar actionBar = getActionBar();
        // The index and the tabs are read before removeAllTabs, because the bar no longer holds
        // them after removal.
        final int currentTabIndex = actionBar.getSelectedNavigationIndex();
        final int tabCount = actionBar.getTabCount();
        final List<ActionBar.Tab> actionBarTabs = Lists.newArrayList();
        for (int i = 0; i < tabCount; i++) {
            actionBarTabs.add(actionBar.getTabAt(i));
        }
        try {
            actionBar.removeAllTabs();

            for (final ActionBar.Tab tab : actionBarTabs) {
                actionBar.addTab(tab);
            }

            // -1 means no tab was selected
            final int anIndex = currentTabIndex == -1 ? 0 : currentTabIndex;
            actionBar.setSelectedNavigationItem(anIndex);
        } catch (final IllegalStateException e) {
            CodeStyle.noop();
        }
    }

    private void maybeReinitializeTabs() {
        if (isTabsInitialized()) {
            invalidateTabs();
        }
    }

    /**
     * Subclasses add their tabs to the given bar. initializeTabs calls this at most once.
     */
    protected abstract void addTabs(ActionBar actionBar);

    public boolean isTabsInitialized() {
        return tabsInitialized;
    }

    private class Adapter extends FragmentPagerAdapter {

        public Adapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            return null;
        }

        @Override
        public int getCount() {
            return 0;
        }
    }
}
