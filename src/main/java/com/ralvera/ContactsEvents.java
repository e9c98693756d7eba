package com.ralvera;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import com.google.common.base.Optional;

/**
 * A toolbar search that does its own lookup instead of filtering a page: each change of the typed
 * text goes to onTextChanged, and the search start and end go to the listener of the moment.
 */
public abstract class ContactsEvents extends SearchHandler {

    /** The search item attached last. */
    public MenuItem menuItem;

    protected Context context;

    protected ContactsEvents() {
        addListener(new SearchListener() {
            @Override
            public void onSearchStart() {
                for (final SearchListener listener : Optional.fromNullable(getListener()).asSet()) {
                    listener.onSearchStart();
                }
            }

            @Override
            public void onSearchEnd() {
                for (final SearchListener listener : Optional.fromNullable(getListener()).asSet()) {
                    listener.onSearchEnd();
                }
            }
        });
    }

    /** Binds the item's search view and opens it: the screen is the search. */
    public final void attach(MenuItem item, Activity activity) {
        menuItem = item;
        context = activity;
        attach(item, activity, new PagedFragment() {
            @Override
            public Optional<FilterableAdapter> getDataSource() {
                return Optional.absent();
            }
        });
        item.expandActionView();
    }

    @Override
    protected final void onQuery(String query, boolean submitted) {
        onTextChanged(query, 0, 0, query.length());
    }

    protected abstract SearchListener getListener();

    protected abstract void onSearchTextChanged(CharSequence query);

    public abstract void onTextChanged(CharSequence query, int start, int before, int count);
}
