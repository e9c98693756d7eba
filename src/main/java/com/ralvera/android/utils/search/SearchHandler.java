/*
 * Filters a list adapter from the search text. The adapter comes from one of three sources given
 * to install: a FilterableAdapter directly, a MainActivity.FragmentAdapter, or a Filterable. Each
 * install overload does nothing when the same menu item is passed again; otherwise it stores its
 * source, registers the handler as the item's expand listener and calls initialize. Every text
 * change, IME search action or chosen suggestion calls filter, which looks up the adapter anew and
 * skips it while it is in suggestion mode. With a FragmentAdapter, expand and collapse also toggle
 * its search mode, the action bar shows the search tab's icon, and the first text change per
 * session is tracked.
 */
package com.ralvera.android.utils.search;

import android.app.Activity;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;

import java.util.List;

public class SearchHandler extends AbstractSearchHandler {

    /**
     * A later install of another kind does not clear these sources. getAdapter then prefers the
     * direct adapter, then the fragment adapter's, then the Filterable's.
     */
    private Optional<FilterableAdapter> adapter = Optional.absent();
    private Optional<MainActivity.FragmentAdapter> fragmentAdapter = Optional.absent();
    private Optional<Filterable> filterable = Optional.absent();


    public AbstractSearchHandler install(MenuItem searchItem, Activity activity, Filterable filterable, MixPanel.Trackable trackable) {
        // This is an identity check: reinstalling the same item keeps the earlier source, activity
        // and tracker.
        if (searchItem != this.searchMenuItem) {
            this.filterable = Optional.fromNullable(filterable);
            searchItem.setOnActionExpandListener(this);
            return this.initialize(searchItem, activity, trackable);
        } else {
            return this;
        }
    }

    public AbstractSearchHandler install(MenuItem searchItem, Activity activity, FilterableAdapter adapter, MixPanel.Trackable trackable) {
        if (searchItem != this.searchMenuItem) {
            this.adapter = Optional.fromNullable(adapter);
            searchItem.setOnActionExpandListener(this);
            return initialize(searchItem, activity, trackable);
        } else {
            return this;
        }
    }


    public AbstractSearchHandler install(MenuItem searchItem, Activity activity, MainActivity.FragmentAdapter fragmentAdapter, MixPanel.Trackable trackable) {
        if (searchItem != this.searchMenuItem) {
            this.fragmentAdapter = Optional.fromNullable(fragmentAdapter);
            searchItem.setOnActionExpandListener(this);
            return this.initialize(searchItem, activity, trackable);
        } else {
            return this;
        }
    }


    @Override
    protected void filter(CharSequence filter) {
        FilterableAdapter filterableAdapter = getAdapter();
        // A null adapter, from no source or from sources that return null, means the text is
        // ignored.
        if (filterableAdapter != null && !filterableAdapter.isSuggestionMode()) {
            filterableAdapter.getFilter().filter(filter);
        }
    }


    @Override //AbstractSearchHandler
    public boolean onMenuItemActionExpand(MenuItem item) {
        super.onMenuItemActionExpand(item);
        if (fragmentAdapter.isPresent()) {
            fragmentAdapter.get().setSearchMode(true);
        }
        return true;
    }

    @Override //AbstractSearchHandler
    public boolean onMenuItemActionCollapse(MenuItem item) {
        super.onMenuItemActionCollapse(item);
        if (fragmentAdapter.isPresent()) {
            fragmentAdapter.get().setSearchMode(false);
        }
        return true;
    }

    @Override //AbstractSearchHandler
    protected int getActionBarIcon() {
        if (fragmentAdapter.isPresent()) {
            int index = fragmentAdapter.get().getSearchFragmentIndex();
            final List<MainActivity.TabType> tabs = MainActivity.getInstance().get().getTabs();
            // An index outside the tab list, such as a negative one, falls back to the base's 0,
            // which leaves the icon unchanged.
            if (index >= 0 && index < tabs.size()) {
                return tabs.get(index).iconResId;
            }
        }
        return super.getActionBarIcon();
    }


    @Override //AbstractSearchHandler
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With a FragmentAdapter, only the first change of a session is tracked; filtering happens
        // on every change.
        if (fragmentAdapter.isPresent() && !textChangedOnce) {
            textChangedOnce = true;
            trackSearchTextChanged(fragmentAdapter.get().getSearchFragmentIndex());
        }
        filter(s);
    }


    private FilterableAdapter getAdapter() {
        // Guava's or(Optional) keeps the first present value. Both fallback lookups run on every
        // call, so each source's getAdapter is invoked even when the direct adapter is present.
        return adapter.or(getFromFragmentAdapter(fragmentAdapter))
                        .or(getFromFilterable(filterable))
                        .orNull();
    }

    private Optional<FilterableAdapter> getFromFragmentAdapter(Optional<MainActivity.FragmentAdapter> adapter) {
        // fromNullable turns a null adapter into absent, so the chain moves on to the next source.
        return adapter.isPresent() ? Optional.fromNullable(adapter.get().getAdapter()) : Optional.<FilterableAdapter>absent();
    }

    private Optional<FilterableAdapter> getFromFilterable(Optional<Filterable> filterable) {
        return filterable.isPresent() ? Optional.fromNullable(filterable.get().getAdapter()) : Optional.<FilterableAdapter>absent();
    }

}
