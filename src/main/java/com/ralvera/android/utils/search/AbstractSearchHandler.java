/*
 * Base for action-bar search handlers. They attach to a menu item whose action view is a
 * SearchView and send its text to the subclass's filter method. initialize removes this object's
 * listeners from any item and editor it held before, then wires the new editor's text and
 * editor-action events to this object. Subclasses register it as the item's expand listener and
 * implement onTextChanged. Expanding focuses the editor, shows the keyboard and notifies an
 * optional callback. Collapsing clears the text, hides the keyboard, notifies and drops the
 * callback, and resets the once-per-session tracking flag.
 */
package com.ralvera.android.utils.search;

import android.app.ActionBar;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.util.view.SearchView;
import com.ralvera.KeyboardUtils;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.Validate;

public abstract class AbstractSearchHandler implements TextWatcher, MenuItem.OnActionExpandListener, TextView.OnEditorActionListener {

    protected Activity activity;
    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    protected AutoCompleteTextView searchedTextEditor;
    protected TextView.OnEditorActionListener onEditorActionListener;
    /**
     * Subclasses set this on the first text change of a search session so tracking fires once per
     * session.
     */
    protected boolean textChangedOnce;
    protected MixPanel.Trackable tracker;

    protected String hint;
    /**
     * Reset to absent after onSearchFinish, so setCallback must be called again for each search
     * that should be notified.
     */
    protected Optional<Callback> callback = Optional.absent();

    /**
     * Read only inside initialize: when present, it is handed to the SearchView, and every
     * suggestion the view publishes is passed to filter.
     */
    protected Optional<SearchSuggestions> suggestions = Optional.absent();



    protected abstract void filter(CharSequence filter);


    /**
     * Validate throws IllegalArgumentException when the action view is not a SearchView, null
     * included. Calling it with a new item moves the expand and text listeners off the previous
     * item and editor.
     */
    protected AbstractSearchHandler initialize(MenuItem searchItem, Activity activity, MixPanel.Trackable trackable) {
        final View actionView = searchItem.getActionView();
        Validate.isInstanceOf(SearchView.class, actionView,
                "SearchHandler can work only with menu items, whose action view is instance of SearchView class");

        if (this.searchMenuItem != null) {
            this.searchMenuItem.setOnActionExpandListener(null);
        }
        if (searchedTextEditor != null) {
            searchedTextEditor.removeTextChangedListener(this);
        }

        searchMenuItem = searchItem;
        searchView = (SearchView) actionView;
        // hint keeps the value set by the last startSearch, so a re-initialized view shows the
        // same hint; it is null before any search.
        searchView.setHint(hint);

        if (suggestions.isPresent()) {
            searchView.setSuggestionTask(suggestions);
            searchView.addObserver(new Observer<String>() {
                @Override
                public void handleUpdate(String newSuggestion) {
                    filter(newSuggestion);
                }
            });
        }

        searchedTextEditor = searchView.getSearchText();
        searchedTextEditor.addTextChangedListener(this);
        searchedTextEditor.setOnEditorActionListener(this);

        this.activity = activity;
        this.tracker = trackable;

        return this;
    }

    public void setCallback(Callback callback) {
        this.callback = Optional.fromNullable(callback);
    }

    /**
     * initialize must have run first, because activity and searchMenuItem are dereferenced here.
     * The label is a string resource id taken from SearchType.
     */
    public void startSearch(SearchType search) {
        hint = activity.getString(search.label);

        if (searchView != null) {
            searchView.setHint(hint);
        }

        searchMenuItem.expandActionView();
    }

    public void stopSearch() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    protected int getActionBarIcon() {
        return 0;
    }

    /**
     * Maps the tab index to a TabType and tracks the matching event. Nothing is tracked when the
     * main activity or the tab at that index is null.
     */
    protected void trackSearchTextChanged(int currentTabIndex) {
        MainActivity main = MainActivity.getInstance().get();
        if (main != null) {
            MainActivity.TabType type = main.tabAtIndex(currentTabIndex);
            if (type != null) {
                MixPanel.Event event = MixPanel.trackedEventForSearchTextChange(type);
                trackEvent(event);
            }
        }
    }

    /**
     * MixPanel may return a null event for a tab type, and then nothing is sent.
     */
    private void trackEvent(MixPanel.Event event) {
        if (event != null) {
            tracker.track(event);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (onEditorActionListener != null) {
            onEditorActionListener.onEditorAction(v, actionId, event);
        }

        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            //important part: close dropDown manually
            searchView.getSearchText().dismissDropDown();
            // Filters on the editor's whole current text, then hides the keyboard.
            filter(searchedTextEditor.getText().toString());
            KeyboardUtils.hideKeyboard(activity);
            result = true;
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        CodeStyle.noop();
    }

    @Override
    public void afterTextChanged(Editable s) {
        CodeStyle.noop();
    }


    @Override //MenuItem.OnActionExpandListener
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchedTextEditor.requestFocus();
        KeyboardUtils.showKeyboardWhenReady(activity, searchedTextEditor);
        if (callback.isPresent()) {
            callback.get().onSearchStart();
        }

        ActionBar action = activity.getActionBar();
        int actionBarIconID = getActionBarIcon();
        if (actionBarIconID > 0 && action != null) {
            action.setIcon(actionBarIconID);
        }

        return true;
    }

    @Override //MenuItem.OnActionExpandListener
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Setting the text notifies the editor's text watchers, this handler included.
        searchView.getSearchText().setText("");
        KeyboardUtils.hideKeyboard(activity);
        if (callback.isPresent()) {
            callback.get().onSearchFinish();
            callback = Optional.absent();
        }
        // Lets the next search session track its first text change again.
        textChangedOnce = false;
        return true;
    }


    public AutoCompleteTextView getSearchedTextEditor() {
        return searchedTextEditor;
    }


    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }



    /**
     * onSearchStart runs on every expand and onSearchFinish on collapse, after which the handler
     * forgets the callback.
     */
    public static interface Callback {
        void onSearchStart();
        void onSearchFinish();
    }

}
