/*
 * Binds the music screen's tab layout, toolbar and pager from its layout and then builds the tabs.
 * onCreate registers with a private ViewInjector swapped in around super.onCreate and then sets
 * the layout. Each setContentView overload notifies the injector, which calls back onViewChanged.
 * The menu's search item opens search through configureSearch.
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

import com.ralvera.android.R;
import com.ralvera.android.ui.util.view.BlockingViewPager;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class MusicActiviy_
        extends MusicActiviy implements ViewFinder, InjectionTarget {

    /**
     * Private notifier for this activity's registration; setContentView triggers it.
     */
    private final ViewInjector notifier = new ViewInjector();

    @Override
    public final void onViewChanged(ViewFinder finder) {
        tabLayout = (TabLayout) finder.findViewById(R.id.tab_layout);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        viewPager = (BlockingViewPager) finder.findViewById(R.id.view_pager);

        // setupTabs runs only after viewPager and toolbar are assigned above, since it creates the
        // adapter on the pager and sets the toolbar's navigation icon.
        setupTabs();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The private notifier is current only during registration and super.onCreate; the former
        // one is restored after.
        ViewInjector formerNotifier = ViewInjector.replaceNotifier(notifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(formerNotifier);

        // Setting the layout triggers onViewChanged and thus tab setup, on every setContentView
        // call.
        setContentView(R.layout.activity_music_toolbar);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform levels below 5 an unrepeated back key press (key code 4) calls
        // onBackPressed, and the event still reaches super.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                // Search is handled here and reported as consumed; other items fall through to
                // super.
                configureSearch();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        notifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged((ViewFinder) this);
    }

}
