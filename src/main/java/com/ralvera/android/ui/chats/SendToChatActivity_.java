/*
 * Binds the send-to-chat screen's views. onCreate installs a ViewInjector around super.onCreate
 * and then sets the toolbar layout. Every setContentView variant notifies the injector, which
 * calls back into onViewChanged to look up the toolbar, view pager and tab layout, and then builds
 * the pager. The options menu is inflated from the toolbar menu, and its search item configures
 * search.
 */
package com.ralvera.android.ui.chats;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.BlockingViewPager;
import com.ralvera.InjectionTarget;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class SendToChatActivity_ extends SendToChatActivity implements ViewFinder, InjectionTarget {

	private final ViewInjector injector = new ViewInjector();

	@Override
	public final void onViewChanged(ViewFinder finder) {
		this.toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
		this.viewPager = (BlockingViewPager) finder.findViewById(R.id.view_pager);
		this.tabLayout = (TabLayout) finder.findViewById(R.id.tab_layout);
		// setupPager runs only after the three fields have been assigned from the new content
		// view.
		this.setupPager();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The injector is made the current notifier only while super.onCreate runs, so
		// registrations made then go to it; the previous notifier is restored afterwards.
		ViewInjector old_ = ViewInjector.replaceNotifier(this.injector);
		ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
		super.onCreate(savedInstanceState);
		ViewInjector.replaceNotifier(old_);
		// Setting the layout here triggers notifyViewChanged, which in turn calls onViewChanged.
		this.setContentView(R.layout.activity_toolbar);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_toolbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		int sdkLevel = SdkVersionHelper.getSdkInt();

		// Below API level 5, a first press of the back key (repeat count 0) calls onBackPressed
		// directly; the event still goes on to super.
		if (sdkLevel < 5) {
			boolean handled = (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0);
			if (handled) {
				this.onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		// The search item is consumed here; every other item is left to the superclass.
		if (item.getItemId() == R.id.menu_search) {
			this.configureSearch();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		this.injector.notifyViewChanged((ViewFinder)this);
	}

	@Override
	public final void setContentView(View view) {
		super.setContentView(view);
		this.injector.notifyViewChanged((ViewFinder)this);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.injector.notifyViewChanged((ViewFinder)this);
	}
}
