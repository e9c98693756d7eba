/*
 * Abstract base for a toolbar activity whose pages are fragments in a ViewPager, each page
 * described by a TabPage that the subclass returns from createTabs. setupPager must run first: it
 * fills tabs and tabAdapter, and getSearchHandler and getPagerAdapter read those fields. On every
 * page change the listener built in setupPager turns the selected page's title resource into the
 * action bar title. Search goes to the handler of the current page, given the fragment the adapter
 * holds at that position.
 */
package com.ralvera.android.ui.contacts.invite;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.AbstractTabPagerAdapter;
import com.ralvera.AndroidHelpers;
import com.google.common.base.Function;
import com.ralvera.SearchHandler;
import com.ralvera.TabPagerAdapter;
import com.ralvera.android.ui.AbstractToolbarActivity;

import javax.annotation.Nonnull;

public abstract class TabFragmentsActivity extends AbstractToolbarActivity {

	public TabPagerAdapter<TabPage> tabAdapter;
	private ImmutableList<TabPage> tabs;

	public abstract ImmutableList<TabPage> createTabs();

	@Override
	public final SearchHandler getSearchHandler() {
		// The position indexes both tabs and the adapter, and this works because the adapter was
		// built from the same list; orNull yields null when the page offers no search handler.
		int position = viewPager.getCurrentItem();

		Fragment fragment = tabAdapter.getFragmentAt(position);
		return tabs.get(position).getSearchHandler(fragment).orNull();
	}

	public final void setupPager() {
		tabs = createTabs();
		tabAdapter = new TabFragmentsAdapter(this, viewPager, tabs);
		// ViewPager keeps this many pages alive on each side of the current one, so a limit equal
		// to the page count (for example 3 for 3 tabs) keeps every page alive.
		viewPager.setOffscreenPageLimit(tabAdapter.getCount());

		ViewPager.OnPageChangeListener titles = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// The page's title resource id goes through the resource-string function; if
				// getTab returns null, the title falls back to "".
				String tabTitle = Optional.fromNullable(tabAdapter.getTab(position))
						.transform(TabPage.TITLE_FUNCTION)
						.transform(AndroidHelpers.resourceStringFunction)
						.or("");
				ActionBar bar = getSupportActionBar();
				if (bar != null) {
					bar.setTitle(tabTitle);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		viewPager.addOnPageChangeListener(titles);
		super.setupTabs();
		// The page shown at opening is never "selected", so its title is set here.
		titles.onPageSelected(viewPager.getCurrentItem());
	}

	/**
	 * Serves the fixed list from createTabs; each page fragment comes from its TabPage and
	 * receives the launching intent's extras as arguments.
	 */
	final class TabFragmentsAdapter extends TabPagerAdapter<TabPage> {

		private final ImmutableList<TabPage> tabs;

		public TabFragmentsAdapter(
				final AppCompatActivity activity,
				final ViewPager pager,
				final ImmutableList<TabPage> tabs
		) {
			super(activity, pager);
			this.tabs = tabs;
		}

		@Override
		public final Fragment createFragment(final int position) {
			Optional<Fragment> fragmentOptional = Optional.fromNullable(getTab(position))
					.transform(TabPage.FRAGMENT_FUNCTION);

			if (fragmentOptional.isPresent()) {
				fragmentOptional.get().setArguments(getIntent().getExtras());
			}

			return fragmentOptional.orNull();
		}

		@Override
		public final void updateSelectionState(final boolean selectionMode) {
			setPagingEnabled(!selectionMode);
			setTabLayoutVisible(!selectionMode);
		}

		@Override
		public final ImmutableList<TabPage> getItems() {
			return tabs;
		}

		public final void onTabsRefreshed() {

		}
	}

	@Override
	public final TabPagerAdapter<TabPage> getPagerAdapter() {
		return tabAdapter;
	}

	// TabPage interface
	public static interface TabPage extends AbstractTabPagerAdapter.TabItem {
		Fragment createFragment();

		/**
		 * A string resource id, which onPageSelected resolves into the action bar title.
		 */
		int getActionBarTitle();

		/**
		 * Absent when the page has no search; the fragment passed in is the one the adapter holds
		 * for that page.
		 */
		Optional<SearchHandler> getSearchHandler(Fragment fragment);

		Function<TabPage, Fragment> FRAGMENT_FUNCTION = new Function<TabPage, Fragment>() {
			@Override
			public Fragment apply(@Nonnull final TabPage input) {
				return input.createFragment();
			}
		};

		Function<TabPage, Integer> TITLE_FUNCTION = new Function<TabPage, Integer>() {
			@Override
			public Integer apply(@Nonnull final TabPage input) {
				return input.getActionBarTitle();
			}
		};
	}

	@Override
	public final boolean showTabs() {
		return false;
	}


}
