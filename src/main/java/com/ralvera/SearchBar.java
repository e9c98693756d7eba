package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.util.view.scroll.FetchableLoadingListView;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Collections;

/**
 * The movie feed's search: a submitted query becomes a MovieList of the movies matching the text
 * (within the manager's current filter), handed to `resultCallback`; the typed text does nothing
 * until it is submitted.
 */
public final class SearchBar extends SearchHandler {
    private final MovieManager manager;
    public FetchableLoadingListView loadingView;
    public CancellableTask<MovieList> resultCallback;

    public SearchBar(MovieManager manager) {
        this.manager = Preconditions.checkNotNull(manager);
    }

    /**
     * The list of movies for the query: the manager's filter predicates plus the text search,
     * featured order first.
     */
    public MovieList createSearchList(String query) {
        final Iterable<TMoviePredicate> filters = manager.movieFilter.transform(MovieQuery.PREDICATES_EXTRACTOR)
                .or(Collections.<TMoviePredicate>emptyList());
        return new MovieList(manager.clientApi, manager.movieStore,
                ImmutableList.of(MovieOrder.featured()),
                ImmutableList.<TMoviePredicate>builder().addAll(filters).add(TMoviePredicate.search(query)).build());
    }

    @Override
    protected void onQuery(String query, boolean submitted) {
        if (!submitted || StringUtils2.isBlank(query) || resultCallback == null) {
            return;
        }
        resultCallback.setFuture(Futures.immediateFuture(createSearchList(query.trim())));
    }
}
