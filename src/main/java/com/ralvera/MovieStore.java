/*
 * Persistent map of movies keyed by movie ID, registered with the client store, and forwarding
 * observer calls to an ObservableValue that reports this store.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

public final class MovieStore extends AbstractPersistentMap<MovieStore, Long, Movie> {
    /**
     * Natural order on IDs, reversed: movies with IDs 4, 12 and 7 come out as 12, 7, 4.
     */
    private static final Ordering<Movie> ordering = Ordering.natural().reverse().onResultOf( Movie.getID );
    private final ObservableValue<MovieStore> observable = ObservableValue.of(this);

    public MovieStore(ClientStore clientStore) {
        super(clientStore.getMovies());
        clientStore.registerListener(this);
    }

    @Override
    public boolean addObserver(Observer<? super MovieStore> movieStoreObserver) {
        return observable.addObserver(movieStoreObserver);
    }

    /**
     * The stored movies, highest ID first.
     */
    public ImmutableList<Movie> sortedMovies() {
        // Builds a new immutable list on each call, so later changes to the store do not alter a
        // list already returned.
        return ordering.immutableSortedCopy(map.values());
    }

    @Override
    public boolean removeObserver(Observer<? super MovieStore> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
}
