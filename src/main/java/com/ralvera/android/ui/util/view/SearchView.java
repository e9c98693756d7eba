/*
 * Builds a search box from the view_search layout: an AutoCompleteTextView whose drop-down
 * suggestions come from a pluggable SearchSuggestions source, a hint label shown only while the
 * field is empty, and a clear icon shown only while it has text. Picking a suggestion copies it
 * into the field, stores it as the current query and dispatches it to observers. Observer
 * registration and notification all delegate to one internal ObservableBase. The back key can be
 * routed to an optional listener, and the suggestion source is dropped when the view leaves its
 * window.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.Observable;
import com.ralvera.ObservableBase;
import com.ralvera.utils.observers.Observer;
import com.ralvera.StringUtils2;
import com.ralvera.android.utils.SearchSuggestions;

import java.util.List;

public class SearchView extends LinearLayout implements AdapterView.OnItemClickListener, Observable<String> {

    private TextView hintView;
    private AutoCompleteTextView searchText;
    private View clearIcon;

    private Optional<OnBackPressedListener> backPressedListener = Optional.<OnBackPressedListener> absent();
    /**
     * Last query picked from the suggestion list; it starts empty and only onItemClick changes it,
     * so an explicit notifyObservers dispatches the empty value until a suggestion has been
     * picked.
     */
    private String queryText = "";
    /**
     * Notifying this observable always dispatches the current queryText rather than a passed
     * value, so the outer notifyObservers and onItemClick share one path.
     */
    private final ObservableBase<String> query = new ObservableBase<String>() {
        @Override
        public void notifyObservers() {
            dispatch(queryText);
        }
    };
    /**
     * Read by the adapter's filter on a background thread, hence volatile; while absent the filter
     * returns no results.
     */
    private volatile Optional<SearchSuggestions> suggestionTask = Optional.absent();

    public SearchView(final Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inflate(context, R.layout.view_search, this);

        hintView = (TextView) findViewById(R.id.search_hint);

        searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
        // Keeps the hint and the clear icon mutually exclusive: typing one character shows the
        // icon and hides the hint, and deleting back to zero characters reverses both. clearIcon
        // is looked up below, but the watcher runs only on later text changes, by which point it
        // is set.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                hintView.setVisibility(s.length() > 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        searchText.setAdapter(new SuggestionAdapter(context));
        searchText.setOnItemClickListener(this);

        clearIcon = findViewById(R.id.clear_icon);
        clearIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing goes through the watcher above, which hides the icon and shows the hint
                // again; it leaves queryText alone and notifies no observer.
                searchText.setText("");
            }
        });
    }

    @Override
    public boolean addObserver(final Observer observer) {
        return query.addObserver(observer);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean handled = false;

        // Only a completed, non-cancelled back press (key up) is consumed and sent to the
        // listener; with no listener, or for any other event, normal dispatch decides the result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()
                && backPressedListener.isPresent()) {
            backPressedListener.get().onBackPressed();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    public AutoCompleteTextView getSearchText() {
        return searchText;
    }

    @Override
    public void notifyObservers() {
        query.notifyObservers();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Later filtering passes find the source absent and return empty results until
        // setSuggestionTask is called again.
        if (suggestionTask.isPresent()) {
            suggestionTask = Optional.absent();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // Adapter entries are strings, so the clicked one is cast directly; the cursor is then put
        // after the inserted text, for example at index 5 for a 5-letter suggestion.
        final String value = (String) adapterView.getItemAtPosition(i);

        searchText.setText(value);
        searchText.setSelection(value.length());

        // This is the only place queryText changes, and observers are told straight after.
        queryText = value;
        query.notifyObservers();
    }

    @Override
    public boolean removeObserver(final Observer observer) {
        return query.removeObserver(observer);
    }

    public void setBackPressedListener(final OnBackPressedListener listener) {
        backPressedListener = Optional.fromNullable(listener);
    }

    public void setHint(final String val) {
        // Null and empty values both end up as an empty hint rather than being passed to setText.
        if (StringUtils2.isNotEmpty((CharSequence) val)) {
            hintView.setText(val);
        } else {
            hintView.setText("");
        }
    }

    /**
     * Passing absent turns suggestions off; the next filtering pass sees the new value.
     */
    public void setSuggestionTask(final Optional<SearchSuggestions> suggestionTask) {
        this.suggestionTask = suggestionTask;
    }

    public static interface OnBackPressedListener {
        void onBackPressed();
    }

    /**
     * Serves the items list published by its own filter instead of ArrayAdapter's storage, so
     * getCount and getItem both read that list.
     */
    final class SuggestionAdapter extends ArrayAdapter implements Filterable {

        private List<String> items;

        public SuggestionAdapter(final Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Filter getFilter() {
            // performFiltering runs off the main thread and publishResults on it, so the filter
            // only hands the list across through FilterResults.
            return new Filter() {
                @Override
                protected final FilterResults performFiltering(final CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();
                    // Reading the volatile field once keeps the presence check and the request on
                    // the same value even if setSuggestionTask or detachment changes the field
                    // meanwhile.
                    final Optional<SearchSuggestions> task = suggestionTask;
                    if (constraint != null && task.isPresent()) {
                        final List<String> suggestions = task.get().requestSuggestions(constraint.toString());

                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected final void publishResults(final CharSequence constraint, final FilterResults results) {
                    // A non-empty result replaces the list and refreshes the drop-down; zero
                    // results, including those from an absent source or a null constraint,
                    // invalidate it and keep the previous list.
                    if (results != null && results.count > 0) {
                        items = (List<String>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Override
        public final Object getItem(final int index) {
            return items.get(index);
        }
    }
}
