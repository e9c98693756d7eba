/*
 * Binds ShareMediaWithActivity's tab layout, toolbar and pager, then calls setupPager. onCreate
 * runs the parent's onCreate with this activity registered on its own ViewInjector, restores the
 * previous notifier and sets the activity_toolbar layout. Setting the layout triggers
 * onViewChanged. The toolbar menu comes from activity_toolbar, and its search item calls
 * configureSearch.
 */
package com.ralvera.android.ui.music;

import org.androidannotations.api.SdkVersionHelper;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.BlockingViewPager;

public final class ShareMediaWithActivity_ extends ShareMediaWithActivity
    implements ViewFinder, InjectionTarget {

  private final ViewInjector viewHelper = new ViewInjector();

  @Override
  public final void onViewChanged(final ViewFinder finder) {
    tabLayout = (TabLayout) finder.findViewById(R.id.tab_layout);
    toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
    viewPager = (BlockingViewPager) finder.findViewById(R.id.view_pager);
    // Last, so setupPager sees the three fields just assigned; any id missing from the layout
    // leaves a null field.
    setupPager();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    ViewInjector previousHelper = ViewInjector.replaceNotifier(viewHelper);
    {
      ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
      super.onCreate(savedInstanceState);
    }
    ViewInjector.replaceNotifier(previousHelper);
    // Set after the notifier is restored; the override below then notifies viewHelper, which runs
    // onViewChanged.
    setContentView(R.layout.activity_toolbar);
  }

  @Override
  public final boolean onCreateOptionsMenu(final Menu menu) {
    // Items are inflated before super runs, and the superclass's return value decides whether the
    // menu shows.
    getMenuInflater().inflate(R.menu.activity_toolbar, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK
        && event.getRepeatCount() == 0) {
      // On SDK levels below 5 this reaches ShareMediaWithActivity.onBackPressed, which refreshes
      // the current tab before going back.
      onBackPressed();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    boolean _handled = true;
    // Search is consumed with true; other ids go to the superclass.
    if (item.getItemId() == R.id.menu_search) {
      configureSearch();
    } else {
      _handled = super.onOptionsItemSelected(item);
    }
    return _handled;
  }

  @Override
  public final void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view) {
    super.setContentView(view);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }

  @Override
  public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewHelper.notifyViewChanged((ViewFinder)this);
  }
}
