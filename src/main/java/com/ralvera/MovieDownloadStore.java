/*
 * Persistent map of downloads keyed by download ID, where a lookup by movie ID scans every stored
 * download. refresh removes the download of a given movie, and getCompletedDownloadIDs reports
 * which downloads are finished; observer calls go to an ObservableValue that reports this store.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public final class MovieDownloadStore extends AbstractPersistentMap<MovieDownloadStore, Long, MovieDownload> {

    final class MovieDownloadRefresher implements Function<MovieDownload, MovieDownload> {
        @Override
        public MovieDownload apply(MovieDownload download) {
            return removeKey(download.getID());
        }
    }

    private final ObservableValue<MovieDownloadStore> observable = ObservableValue.of(this);
    private final Function<MovieDownload, MovieDownload> refresher = new MovieDownloadRefresher();

    public MovieDownloadStore(ClientStore store) {
        super(store.getMovieDownloads());
        store.registerListener(this);
    }

    static final class MovieIdPredicate implements Predicate<MovieDownload> {
        private final long movieId;

        private MovieIdPredicate(long movieId) {
            this.movieId = movieId;
        }

        @Override
        public boolean apply(MovieDownload download) {
            return download.getMovieID() == movieId;
        }
    }

    /**
     * Linear scan over all values; the result is absent when no download has that movie ID.
     */
    public Optional<MovieDownload> getByMovieId(long movieId) {
        return Optional.fromNullable(CollectionUtils.find( this.map.values(), new MovieIdPredicate(movieId) ));
    }

    @Override
    public boolean addObserver(Observer<? super MovieDownloadStore> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super MovieDownloadStore> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    /**
     * Optional.transform runs the refresher only when a download was found, so an unknown movie ID
     * leaves the store unchanged; otherwise the download is removed by its download ID.
     */
    public void refresh(long movieID) {
        getByMovieId(movieID).transform(refresher);
    }

    /**
     * Returns download IDs, not movie IDs.
     */
    public Set<Long> getCompletedDownloadIDs() {
        // Filters to completed downloads before mapping them to IDs; the result is an immutable
        // copy that later store changes do not alter.
        final Iterable<MovieDownload> filtered = CollectionUtils.filter(this.map.values(), MovieDownload.isCompleted);
        return ImmutableSet.copyOf( CollectionUtils.transform(filtered, MovieDownload.getID) );
    }

}
