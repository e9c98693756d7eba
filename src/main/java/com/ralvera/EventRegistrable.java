package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * A page that takes the toolbar's search and offers its adapter for selection.
 */
public interface EventRegistrable {
    BinaryFunction<EventRegistrable, SearchHandler, Void> registrar = new BinaryFunction<EventRegistrable, SearchHandler, Void>() {
        @Override
        public Void apply2(EventRegistrable page, SearchHandler handler) {
            page.applySearchHandler(handler);
            return null;
        }
    };

    Function<EventRegistrable, Optional<FilterableAdapter>> selectionProviderGetter = new Function<EventRegistrable, Optional<FilterableAdapter>>() {
        @Override
        public Optional<FilterableAdapter> apply(EventRegistrable page) {
            return page.getSelectionProvider();
        }
    };

    void applySearchHandler(SearchHandler handler);

    Optional<FilterableAdapter> getSelectionProvider();
}
