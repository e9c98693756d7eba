/*
 * Binds a menu item whose action view is a SearchView to list filtering and tracking. install
 * stores either a FilterableAdapter or a FragmentAdapter, then initialize detaches this handler
 * from the previously bound item and editor and attaches it to the new ones. Expanding the item
 * tracks the selected action bar tab, focuses the editor, shows the keyboard and switches the
 * fragment adapter into search mode. Collapsing clears the text, hides the keyboard and leaves
 * search mode. Every text change filters the current adapter, and in fragment mode the first
 * change after each collapse is tracked once.
 */
package com.ralvera.android.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.adapter.FilterableAdapter;
import com.ralvera.android.ui.widget.SearchView;
import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.Validate;
import com.ralvera.KeyboardUtils;

/**
 * Handler, which installs search into passed menu item.
 */
public class SearchHandler implements TextWatcher, MenuItem.OnActionExpandListener {

    private MenuItem searchMenuItem;
    private SearchView searchView;
    private EditText searchedTextEditor;

    private FilterableAdapter adapter;
    private MainActivity.FragmentAdapter fragmentAdapter;

    private Activity activity;
    private boolean textChangedOnce;
    private MixPanel.Trackable tracker;

    private SearchHandler initialize(MenuItem item, Activity activity, MixPanel.Trackable tracker) {
        View actionView = item.getActionView();
        // Commons Lang throws IllegalArgumentException here, so a wrong or missing action view
        // stops installation before any listener is changed.
        Validate.isInstanceOf(SearchView.class, actionView,
                "SearchHandler can work only with menu items, whose action view is instance of SearchView class");

        // Old listeners are removed first so an earlier item or editor no longer drives this
        // handler.
        if (searchMenuItem != null) {
            searchMenuItem.setOnActionExpandListener(null);
        }
        if (searchedTextEditor != null) {
            searchedTextEditor.removeTextChangedListener(this);
        }

        searchMenuItem = item;
        searchView = (SearchView) actionView;
        searchedTextEditor = searchView.getSearchText();

        item.setOnActionExpandListener(this);
        searchedTextEditor.addTextChangedListener(this);

        this.activity = activity;
        this.tracker = tracker;

        return this;
    }

    public SearchHandler install(MenuItem item, Activity activity, FilterableAdapter adapter, MixPanel.Trackable tracker) {
        // Installing the same item again changes nothing, not even the adapter; a different item
        // sets only the adapter of this overload's type and keeps the other field as it was.
        if (item == searchMenuItem) {
            return this;
        }

        this.adapter = adapter;
        return initialize(item, activity, tracker);
    }

    public SearchHandler install(MenuItem item, Activity activity, MainActivity.FragmentAdapter fragmentAdapter,
                                 MixPanel.Trackable tracker) {
        if (item == searchMenuItem) {
            return this;
        }

        this.fragmentAdapter = fragmentAdapter;
        return initialize(item, activity, tracker);
    }

    /**
     * Requires a prior install, since searchMenuItem is null until then.
     */
    public void startSearch() {
        searchMenuItem.expandActionView();
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // The action bar's selected navigation index is treated as the tab index for tracking.
        trackSearchClick(activity.getActionBar().getSelectedNavigationIndex());

        searchedTextEditor.requestFocus();
        KeyboardUtils.showLater(activity, searchedTextEditor);
        if (fragmentAdapter != null) {
            fragmentAdapter.setSearchMode(true);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Setting the flag before clearing the text keeps the clearing change from being tracked;
        // resetting it afterwards lets the first typed change of the next search be tracked.
        textChangedOnce = true;
        searchView.getSearchText().setText("");
        KeyboardUtils.hide(activity);
        if (fragmentAdapter != null) {
            fragmentAdapter.setSearchMode(false);
        }
        textChangedOnce = false;
        return true;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Text-change tracking happens only in fragment mode, at most once until the next
        // collapse.
        if (fragmentAdapter != null && !textChangedOnce) {
            textChangedOnce = true;
            trackSearchTextChanged(fragmentAdapter.getSearchFragmentIndex());
        }

        // Filtering also runs for the empty text set on collapse, which resets the filter.
        FilterableAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.getFilter().filter(charSequence);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        CodeStyle.noop();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        CodeStyle.noop();
    }

    private void trackSearchClick(int currentTabIndex) {
        MainActivity main = MainActivity.getInstance().get();
        // When the holder yields no activity, or the index maps to no tab, nothing is tracked.
        if (main == null) {
            return;
        }

        MainActivity.TabType tab = main.tabAtIndex(currentTabIndex);
        if (tab != null) {
            tracker.track(MixPanel.trackedEventForSearchActivation(tab));
        }
    }

    private void trackSearchTextChanged(int currentTabIndex) {
        MainActivity main = MainActivity.getInstance().get();
        if (main == null) {
            return;
        }

        MainActivity.TabType tab = main.tabAtIndex(currentTabIndex);
        if (tab != null) {
            tracker.track(MixPanel.trackedEventForSearchTextChange(tab));
        }
    }

    /**
     * A directly installed adapter wins; otherwise fragmentAdapter must be non-null, or this
     * throws a NullPointerException.
     */
    private FilterableAdapter getAdapter() {
        return adapter != null ? adapter : fragmentAdapter.getAdapter();
    }

    public EditText getSearchedTextEditor() {
        return searchedTextEditor;
    }
}
