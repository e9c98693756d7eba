package com.ralvera.android.ui.adapter.base;

import android.widget.Filterable;

import com.google.common.base.Optional;
import com.ralvera.android.utils.SearchSuggestions;

/**
 * Adapter that filters its items, reports the filtered and unfiltered counts, and may offer search
 * suggestions instead of filtering.
 */
public interface FilterableAdapter extends Filterable {

    int getUnfilteredCount();

    int getCount();

    Optional<CharSequence> getCurrentFilter();

    boolean isSuggestionMode();

    SearchSuggestions getSuggestionTask();
}
