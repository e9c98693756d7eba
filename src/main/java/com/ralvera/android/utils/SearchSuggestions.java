package com.ralvera.android.utils;

import java.util.Collections;
import java.util.List;

/**
 * Suggestions offered for the text typed into a search view.
 */
public interface SearchSuggestions {

    SearchSuggestions stub = new SearchSuggestions() {
        @Override
        public List<String> requestSuggestions(String request) {
            return Collections.emptyList();
        }
    };

    List<String> requestSuggestions(String request);
}
