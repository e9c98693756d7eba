package com.ralvera.android.ui.music;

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
import com.ralvera.BackPressCounter;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the toolbar, tabs and pager, then sets up the tabs.
 */
public final class MusicActiviy_
        extends MusicActiviy implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public final void onViewChanged(HasViews finder) {
        tabLayout = (TabLayout) finder.findViewById(R.id.tab_layout);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        viewPager = (BlockingViewPager) finder.findViewById(R.id.view_pager);

        // Tabs are set up only here, once the toolbar and pager fields are bound.
        setupTabs();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // The notifier stays swapped in for super.onCreate and is restored right after;
        // setContentView then triggers bindViews.
        OnViewChangedNotifier formerNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(formerNotifier);

        setContentView(R.layout.activity_music_toolbar);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On SDK below 5, an unrepeated back key (code 4) goes to onBackPressed before default
        // handling.
        if (BackPressCounter.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                configureSearch();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each setContentView overload rebinds the views after new content is set.
     */
    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        notifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged((HasViews) this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged((HasViews) this);
    }

}
