package com.ralvera;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.android.ui.util.search.SearchType;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Drives the search item of a toolbar: the typed text filters the list of the current page, and
 * listeners hear when searching starts and ends.
 */
public class SearchHandler {

    public interface SearchListener {
        void onSearchStart();

        void onSearchEnd();
    }

    private final Set<SearchListener> listeners = new CopyOnWriteArraySet<SearchListener>();
    private Optional<SearchView> searchView = Optional.absent();
    /** The search of the page last handed this handler (its applySearchHandler sets it). */
    protected Optional<SearchType> searchType = Optional.absent();
    private Optional<TextView.OnEditorActionListener> editorActionListener = Optional.absent();
    private Optional<Supplier<Optional<FilterableAdapter>>> pageSource = Optional.absent();

    public final void setupSearch(MenuItem item, Activity activity, final FragmentHolder pages) {
        attach(item, new Supplier<Optional<FilterableAdapter>>() {
            @Override
            public Optional<FilterableAdapter> get() {
                return pages.findCurrentTabController();
            }
        });
    }

    public final void attach(MenuItem item, Activity activity, final PagedFragment page) {
        attach(item, new Supplier<Optional<FilterableAdapter>>() {
            @Override
            public Optional<FilterableAdapter> get() {
                return page.getDataSource();
            }
        });
    }

    private void attach(MenuItem item, final Supplier<Optional<FilterableAdapter>> source) {
        final SearchView view = (SearchView) item.getActionView();
        searchView = Optional.fromNullable(view);
        pageSource = Optional.of(source);
        if (view == null) {
            return;
        }
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQuery(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                for (final FilterableAdapter adapter : source.get().asSet()) {
                    adapter.getFilter().filter(query);
                }
                onQuery(query, false);
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                for (final SearchListener listener : listeners) {
                    listener.onSearchStart();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                for (final FilterableAdapter adapter : source.get().asSet()) {
                    adapter.getFilter().filter(null);
                }
                for (final SearchListener listener : listeners) {
                    listener.onSearchEnd();
                }
                return true;
            }
        });
        applyHint();
        applyEditorActionListener();
    }

    /**
     * Called for each change of the typed text; submitted is true when the user sends it.
     */
    protected void onQuery(String query, boolean submitted) {
    }

    /** Filters the current page again with the typed text. */
    public final void refresh() {
        for (final SearchView view : searchView.asSet()) {
            for (final Supplier<Optional<FilterableAdapter>> source : pageSource.asSet()) {
                for (final FilterableAdapter adapter : source.get().asSet()) {
                    adapter.getFilter().filter(view.getQuery());
                }
            }
        }
    }

    /** Empties the typed text and shows the current page unfiltered. */
    public final void clear() {
        for (final SearchView view : searchView.asSet()) {
            view.setQuery("", false);
        }
        for (final Supplier<Optional<FilterableAdapter>> source : pageSource.asSet()) {
            for (final FilterableAdapter adapter : source.get().asSet()) {
                adapter.getFilter().filter(null);
            }
        }
    }

    /** The typed text, empty before a search item is attached. */
    protected final CharSequence getQuery() {
        return searchView.isPresent() ? searchView.get().getQuery() : "";
    }

    public final void addListener(SearchListener listener) {
        listeners.add(listener);
    }

    public final void setSearchType(SearchType type) {
        searchType = Optional.of(type);
        applyHint();
    }

    public final void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editorActionListener = Optional.of(listener);
        applyEditorActionListener();
    }


    private void applyHint() {
        for (final SearchView view : searchView.asSet()) {
            for (final SearchType type : searchType.asSet()) {
                view.setQueryHint(view.getContext().getString(type.label));
            }
        }
    }

    private void applyEditorActionListener() {
        for (final SearchView view : searchView.asSet()) {
            for (final TextView.OnEditorActionListener listener : editorActionListener.asSet()) {
                final TextView text = (TextView) view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                if (text != null) {
                    text.setOnEditorActionListener(listener);
                }
            }
        }
    }
}
