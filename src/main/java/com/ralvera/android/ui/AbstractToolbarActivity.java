/*
 * Base for activities that show a toolbar with a tab strip over a swipeable pager. Subclasses
 * supply the pager adapter and the search handler. setupTabs must run after toolbar, tabLayout and
 * viewPager are assigned; it links them and builds either icon tabs or tabs titled by the adapter.
 * A page change invalidates the options menu so that search visibility is worked out again for the
 * new page.
 */
package com.ralvera.android.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.ralvera.AbstractTabPagerAdapter;
import com.ralvera.EventRegistrable;
import com.ralvera.FunctionCombinators;
import com.ralvera.OptionalUtils;
import com.ralvera.SearchHandler;
import com.ralvera.TabPagerAdapter;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.util.view.BlockingViewPager;

public abstract class AbstractToolbarActivity extends WiperActivity {


	/**
	 * Subclasses must assign these before setupTabs or any paging call, since the methods here use
	 * them without null checks.
	 */
	public TabLayout tabLayout;
	public BlockingViewPager viewPager;
	public Toolbar toolbar;


	public abstract TabPagerAdapter<? extends AbstractTabPagerAdapter.TabItem> getPagerAdapter();
	public abstract SearchHandler getSearchHandler();


	/**
	 * When true, setupTabs builds custom icon tabs; a subclass returning false gets the adapter's
	 * page titles instead.
	 */
	public boolean showTabs() {
		return true;
	}


	public final void setPagingEnabled(boolean pagingEnabled) {
		viewPager.setSwipingEnabled(pagingEnabled);
	}


	public void setTabLayoutVisible(boolean visible) {
		ViewUtils.setVisibleOrGone(tabLayout, visible);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Assumes the inflated menu holds menu_search; the search item is shown only when the
		// current page is an EventRegistrable fragment. The menu's select-all item is for the
		// contact pickers (ContactsActivity); no tab screen acts on it.
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		menu.findItem(R.id.menu_select_all).setVisible(false);

		getSearchHandler().setupSearch(searchItem, this, getPagerAdapter());

		final Fragment currentFragment = getPagerAdapter().getFragmentAt(viewPager.getCurrentItem());
		searchItem.setVisible(currentFragment instanceof EventRegistrable);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A null current fragment becomes absent, so nothing is registered with the search handler.
	 */
	public final void configureSearch() {
		OptionalUtils.filterByType(Optional.fromNullable(getPagerAdapter().getFragmentAt(viewPager.getCurrentItem())), EventRegistrable.class)
				.transform(FunctionCombinators.bindSecond(EventRegistrable.registrar, getSearchHandler()));
	}


	final class ToolbarPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public final void onPageScrollStateChanged(final int state) {
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public final void onPageSelected(final int position) {
			// Rebuilding the menu makes onCreateOptionsMenu recheck the search item for the newly
			// selected page.
			invalidateOptionsMenu();
		}

	}


	public void setupTabs() {
		setSupportActionBar(toolbar);

		final TabPagerAdapter<? extends AbstractTabPagerAdapter.TabItem> adapter = getPagerAdapter();

		viewPager.setAdapter(adapter);
		// setupWithViewPager fills the tab strip from the adapter, so the tabs are cleared next
		// and rebuilt here in either mode.
		tabLayout.setupWithViewPager(viewPager);

		final TabLayout tabs = tabLayout;
		boolean useIcons = showTabs();

		tabs.removeAllTabs();

		if (useIcons) {
			// One custom tab is added per adapter item, in adapter order, so tab index matches
			// page index. Each icon view starts with zero unread and is stored in the adapter's
			// indicators map under its item.
			for (AbstractTabPagerAdapter.TabItem item : adapter.getItems()) {
				TabIconView iconView = TabIconView.create(adapter.context);
				int iconRes = item.getIcon();
				iconView.icon.setImageDrawable(iconView.getResources().getDrawable(iconRes));
				iconView.setUnreadCount(0);
				TabLayout.Tab tabByIcon = tabs.newTab();
				tabByIcon.setCustomView(iconView);
				tabs.addTab(tabByIcon);
				((java.util.Map) adapter.indicators).put(item, iconView);
			}
		} else {
			tabs.setTabsFromPagerAdapter(adapter);
		}

		// 0 is TabLayout.GRAVITY_FILL, which spreads the tabs across the full width.
		tabs.setTabGravity(0);

		// Added after the adapter is set; the listener only invalidates the menu.
		viewPager.addOnPageChangeListener(new ToolbarPageListener());
	}

}
