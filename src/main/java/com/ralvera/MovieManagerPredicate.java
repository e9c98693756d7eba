package com.ralvera;

import com.google.common.base.Predicate;

/**
 * True for the manager's current movie query when it filters or orders anything (an empty query
 * has no counts to show).
 */
public final class MovieManagerPredicate implements Predicate<MovieQuery> {
    private final MovieManager manager;

    public MovieManagerPredicate(MovieManager manager) {
        this.manager = Preconditions.checkNotNull(manager);
    }

    @Override
    public boolean apply(MovieQuery query) {
        return query != null
                && query.equals(manager.movieFilter.orNull())
                && !MovieQuery.EMPTY_QUERY_FILTER.apply(query);
    }
}
