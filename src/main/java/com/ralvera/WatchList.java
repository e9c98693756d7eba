/*
 * Keeps an in-memory snapshot of the movies in the watch_list feed of a FeedMovieRepository and
 * serves it by position or by iteration. It observes the repository, rebuilds the snapshot on
 * every update, and then notifies its own observers.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

/**
* Holds local cache of server-side watch list.
*/
public final class WatchList implements PagedIterable<Movie, WatchList>, Observer<FeedMovieRepository> {
    private final FeedMovieRepository feed;
    public ImmutableList<Movie> movies = ImmutableList.of();
    protected ObservableValue<WatchList> observable = ObservableValue.of(this);

    public WatchList(FeedMovieRepository repository) {
        this.feed = checkNotNull(repository);
        feed.addObserver(this);
        // The first reload runs during construction, before any observer can be added, so it only
        // fills the list.
        reload();
    }

    private void reload() {
        // The key must match the one WatchListSyncAdapter writes. The whole list is replaced
        // rather than edited, so iterators taken earlier keep the old snapshot.
        movies = ImmutableList.copyOf( feed.getMovies("watch_list") );
        notifyObservers();
    }

    @Override
    public Movie getItem(int position) {
        return movies.get(position);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }

    @Override
    public void handleUpdate(FeedMovieRepository repository) {
        reload();
    }

    public boolean isInWatchList(Movie movie) {
        return movies.contains(movie);
    }

    final class WatchListFilter implements Predicate<MovieDownload> {
        @Override
        public boolean apply(MovieDownload download) {
            // Maps every watch-list movie to its ID on each call, so the cost of each download
            // tested grows with the length of the list.
            return CollectionUtils.contains(CollectionUtils.transform(movies, Movie.getID), download.getMovieID());
        }
    }

    public final Predicate<MovieDownload> movieDownloadFilter = new WatchListFilter();

    @Override
    public Iterator<Movie> iterator() {
        return movies.iterator();
    }

    @Override
    public boolean addObserver(Observer<? super WatchList> watchListObserver) {
        return observable.addObserver(watchListObserver);
    }

    @Override
    public boolean removeObserver(Observer<? super WatchList> watchListObserver) {
        return observable.removeObserver(watchListObserver);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    private static <T> T checkNotNull(T value) {
        return Checks.checkNotNull(value);
    }
}
