package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * A page whose list the toolbar's search filters.
 */
public interface PagedFragment {

    Optional<FilterableAdapter> getDataSource();

    Function<PagedFragment, Optional<FilterableAdapter>> tabControllerFunction = new Function<PagedFragment, Optional<FilterableAdapter>>() {
        @Override
        public Optional<FilterableAdapter> apply(PagedFragment page) {
            return page.getDataSource();
        }
    };
}
