package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * A page that takes the toolbar's search and offers its adapter for selection; that adapter is
 * also the list the typed text filters (the pager's current tab controller).
 */
public interface EventRegistrable extends PagedFragment {
    /** Hands the page the search handler; gives the page back (Optional.transform takes no null). */
    BinaryFunction<EventRegistrable, SearchHandler, EventRegistrable> registrar = new BinaryFunction<EventRegistrable, SearchHandler, EventRegistrable>() {
        @Override
        public EventRegistrable apply2(EventRegistrable page, SearchHandler handler) {
            page.applySearchHandler(handler);
            return page;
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

    @Override
    default Optional<FilterableAdapter> getDataSource() {
        return getSelectionProvider();
    }
}
