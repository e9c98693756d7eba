/*
 * Persists, per feed ID, the ordered list of movie IDs in that feed, and resolves those IDs to
 * Movie objects through a MovieStore. It observes the MovieStore and re-notifies its own observers
 * on every movie change, because the lists it returns depend on the stored movies as well as on
 * the feed entries.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import static com.ralvera.Checks.checkNotNull;

public final class FeedMovieRepository extends AbstractPersistentMap<FeedMovieRepository, String, FeedMovies> implements Observer<MovieStore> {
    private final ObservableValue<FeedMovieRepository> observable = ObservableValue.of(this);
    private final MovieStore movieStore;

    public FeedMovieRepository(ClientStore clientStore, MovieStore store) {
        super(clientStore.getFeedMovies());
        this.movieStore = checkNotNull(store);
        movieStore.addObserver(this);

        clientStore.registerListener(this);
    }

    @Override
    public void handleUpdate(MovieStore store) {
        this.notifyObservers();
    }

    /**
     * Keeps the feed's order and drops IDs absent from the MovieStore: IDs [3, 7, 9] with only 3
     * and 9 stored give [movie 3, movie 9]. An unknown feed ID gives an empty list, never null.
     */
    public ImmutableList<Movie> getMovies(String feedID) {
        final FeedMovies feedMovies = get(feedID);
        if (feedMovies == null  ||  feedMovies.getMovieIDs().isEmpty()) {
            return ImmutableList.of();
        }

        final List<Movie> movies = new ArrayList<Movie>();
        for (long id : feedMovies.getMovieIDs()) {
            final Movie movie = movieStore.get( id );
            if (movie != null) {
                movies.add(movie);
            }
        }
        return ImmutableList.copyOf(movies);
    }

    @Override
    public boolean addObserver(Observer<? super FeedMovieRepository> feedMovieObserver) {
        return observable.addObserver(feedMovieObserver);
    }

    @Override
    public boolean removeObserver(Observer<? super FeedMovieRepository> feedMovieObserver) {
        return observable.removeObserver(feedMovieObserver);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
}
