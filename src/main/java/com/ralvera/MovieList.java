/*
 * Pages through movies on the server with a select request built from fixed predicates and orders,
 * and keeps the loaded movies in an immutable list that backs iteration, size and position lookup.
 * AbstractDataFetchable calls fetchRange; each page's result passes through PageResultMapper,
 * which merges the items into the list and returns the key for the next page. Every page is also
 * added to the shared MovieStore. Store changes reach this list through a NotificationBouncer with
 * a one-second interval, and the list then notifies its own observers. clear() cuts the store
 * link.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.collect.Iterables;
import com.google.common.base.Preconditions;
import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.movie.AbstractDataFetchable;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class MovieList extends AbstractDataFetchable<Integer>
    implements PagedIterable<Movie, MovieList>, Clearable, Observer<Object> {

    private final ObservableValue<MovieList> observable = ObservableValue.of(this);
    /**
     * The list is replaced on each change and never mutated, so an iterator taken earlier keeps
     * seeing its snapshot.
     */
    protected ImmutableList<Movie> movies = ImmutableList.of();

    private final WiperClientApi api;
    private final MovieStore store;
    /**
     * Sits between the store and this list: the store notifies the bouncer, and the bouncer calls
     * handleUpdate here.
     */
    private final NotificationBouncer<MovieList, Object> bouncer;

    private final ImmutableList<MovieOrder> orders;
    /**
     * The given predicates followed by {@link TMoviePredicate#completed()}.
     */
    public final ImmutableList<TMoviePredicate> predicates;

    public MovieList(WiperClientApi api, MovieStore store,
        Iterable<MovieOrder> orders, Iterable<TMoviePredicate> predicates) {
        this.api = Preconditions.checkNotNull(api);
        this.store = Preconditions.checkNotNull(store);
        // The bouncer and its executor are set up before this list subscribes to it, and the
        // bouncer is added to the store last.
        this.bouncer = new NotificationBouncer<MovieList, Object>(api.getBackgroundExecutor(), 1, TimeUnit.SECONDS);
        bouncer.addObserver(this);
        this.store.addObserver(bouncer);
        // Both lists are copied, so later changes to the caller's iterables do not alter requests.
        this.orders = ImmutableList.copyOf(orders);
        this.predicates = ImmutableList.copyOf(Iterables.concat(predicates, Collections.singleton(TMoviePredicate.completed())));
    }

    @Override
    public final ListenableFuture<PageKey> fetchRange(Integer start, int pageSize, int limit) {
        // A null start, as for the first page, means position 0.
        int position = start == null ? 0 : start;
        // A positive pageSize is taken as the page size, otherwise limit is used; with pageSize 20
        // and limit 50 the request asks for 20 items.
        int count = pageSize > 0 ? pageSize : limit;

        SelectMovies.SelectMoviesRequest req = new SelectMovies.SelectMoviesRequest(predicates, orders, count, position);
        ListenableFuture<SelectMovies.SelectMoviesResult> resultResp = api.getWiperApiConnection().executeRequest(req);
        // The response is reduced to its movie list by SelectMovies.getMovies, and
        // PageResultMapper then stores it and computes the next key when the future completes.
        return Futures.transform(Futures.transform(resultResp, SelectMovies.getMovies),
            new PageResultMapper(position, pageSize, limit));
    }

    @Override
    public final Movie getItem(int position) {
        return movies.get(position);
    }

    protected void updateItems(Iterable<Movie> items) {
        store.addAll(items);

        // Once initialized, a page only appends the movies that are missing, e.g. list [A,B] plus
        // page [B,C] gives [A,B,C]. Before that, the page replaces the list unless it holds the
        // same movies in the same order.
        if (initialized.get()) {
            // only the items that are not in the list yet are appended
            Iterable<Movie> newItems = Iterables.filter(items, Predicates.not(Predicates.in(movies)));
            if (!Iterables.isEmpty(newItems))
                movies = ImmutableList.copyOf(Iterables.concat(movies, newItems));
        } else if (!Iterables.elementsEqual(movies, items))
            movies = ImmutableList.copyOf(items);

        // The hook and the observers run even when the list did not change.
        onMoviesLoaded(items);
        notifyObservers();
    }

    @Override
    public void handleUpdate(Object movie) {
        // A store change only triggers notification; nothing is reloaded here.
        notifyObservers();
    }

    @Override
    public final boolean isMoreExtreme(Integer newPos, Integer oldPage, BorderType border) {
        // oldPage and border are ignored; only a non-null position above 0 counts as more extreme,
        // so 0 and null never do.
        return newPos != null && newPos > 0;
    }

    @Override
    public boolean addObserver(Observer<? super MovieList> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public final void clear() {
        // Only the store link is cut; observers of this list stay registered.
        store.removeObserver(bouncer);
    }

    @Override
    public final ListenableFuture<Void> loadNewer() {
        // Fetches from position 0 and hands the resulting key to rangeUpdater.
        return Futures.transform(fetch(0), rangeUpdater);
    }

    @Override
    public final Integer getOldest() {
        // Positions are counted from the start only, so the oldest and newest keys are both 0.
        return 0;
    }

    @Override
    public final Integer getNewest() {
        return 0;
    }

    @Override
    public final int getItemCount() {
        return movies.size();
    }

    /**
     * Loads the next page after the ones already loaded (the first page on a new list).
     */
    public final ListenableFuture<Void> load() {
        return flush();
    }

    /**
     * Reloads from the first position.
     */
    public final ListenableFuture<Void> refresh() {
        return loadNewer();
    }

    /**
     * True until the first page has arrived and while more pages may follow.
     */
    public final boolean isLoadNeeded() {
        return isDirty();
    }

    /**
     * Called with each page of movies after it was stored; subclasses keep their own view of it.
     */
    protected void onMoviesLoaded(Iterable<Movie> loaded) {
    }

    public final boolean isEmpty() {
        return movies.isEmpty();
    }

    @Override
    public Iterator<Movie> iterator() {
        return movies.iterator();
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super MovieList> observer) {
        return observable.removeObserver(observer);
    }

    /**
     * Next-page key: only the start matters, getEnd is always 0, and a null start from
     * PageResultMapper marks that no page follows.
     */
    static final class PageKey implements Range<Integer> {
        private final Integer start;

        private PageKey(Integer start) {
            this.start = start;
        }

        public static PageKey create(Integer start) {
            return new PageKey(start);
        }

        @Override
        public final Integer getStart() {
            return start;
        }

        @Override
        public final Integer getEnd() {
            return 0;
        }
    }

    /**
     * Runs when a page arrives: it first merges the items into the list, then picks the next
     * start.
     */
    final class PageResultMapper implements Function<ImmutableList<Movie>, PageKey> {
        private final int start;
        private final int pageSize;
        private final int limit;

        public PageResultMapper(int start, int pageSize, int limit) {
            this.start = start;
            this.pageSize = pageSize;
            this.limit = limit;
        }

        @Override
        public final PageKey apply(ImmutableList<Movie> items) {
            updateItems(items);

            if (!items.isEmpty()) {
                // A positive limit returns start plus limit as the next start.
                if (limit > 0) {
                    return PageKey.create(start + limit);
                } else if (items.size() == pageSize) {
                    return PageKey.create(pageSize + start);
                }
            }

            // An empty page, or a short page when limit is not positive (15 of 20 items), yields a
            // null start, which ends paging.
            return PageKey.create(null);
        }
    }
}
