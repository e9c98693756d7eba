/*
 * Base activity that switches the action bar to tab navigation and lets subclasses supply the tabs
 * through addTabs. A subclass calls initializeTabs once its action bar is ready. Only after that
 * do onResume and onConfigurationChanged rebuild the tab strip through invalidateTabs, which
 * re-adds the same Tab objects and restores the selected tab.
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

public abstract class UnisonActivityWithTabs extends WiperActivity {

    /**
     * Set once by initializeTabs and never cleared, so repeat calls do not add the tabs twice.
     */
    private boolean tabsInitialized = false;

    protected void initializeTabs(){
        if(!tabsInitialized){
            ActionBar actionBar = getActionBar();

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

    protected abstract void addTabs(ActionBar actionBar);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        maybeReinitializeTabs();
    }

    protected void invalidateTabs(){
        ActionBar actionBar = getActionBar();
        // Read before removal because removeAllTabs drops the selection; -1 means no tab was
        // selected, and the rebuild then falls back to the first tab.
        final int selectedIndex = actionBar.getSelectedNavigationIndex();
        final int numTabs = actionBar.getTabCount();
        List<ActionBar.Tab> tabs = Lists.newArrayList();
        // The Tab objects are collected first so they can be added back in their old order after
        // removeAllTabs empties the bar.
        for(int tabIdx = 0; tabIdx < numTabs; tabIdx++){
            tabs.add(actionBar.getTabAt(tabIdx));
        }

        try {
            actionBar.removeAllTabs();

            for(ActionBar.Tab tab : tabs){
                actionBar.addTab(tab);
            }

            actionBar.setSelectedNavigationItem(selectedIndex == -1 ? 0 : selectedIndex);
        } catch (IllegalStateException e){
            CodeStyle.noop();
        }
    }

    private void maybeReinitializeTabs() {
        // Before initializeTabs has run there are no tabs to rebuild, so nothing happens.
        if(isTabsInitialized()){
            invalidateTabs();
        }
    }

    public boolean isTabsInitialized() {
        return tabsInitialized;
    }



    private class Adapter extends FragmentPagerAdapter{

        public Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return null;
        }

        @Override
        public int getCount() {
            return 0;
        }
    }
}
