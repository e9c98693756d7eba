/*
 * Shows a feed of featured, highly rated movies in a RecyclerView, with an optional genre filter,
 * pull-to-refresh, search results that replace the feed, an inline video preview controller and a
 * one-time tooltip. The first onResume that finds a session builds the shared state: a
 * FilteredMovieList from the MovieManager, an adapter around it, and a FeedVideoController bound
 * to the list. Later filter changes, refreshes, search ends and search results rebuild the list or
 * the adapter. Every load goes through fetchMovies, which records the pending future, shows the
 * loading view until the future completes and re-checks playback. Completion callbacks run on the
 * main thread executor; they refresh the filter-count header and swap the adapter when needed, and
 * onStop clears the adapter and cancels the pending fetch.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.VideoViewPlayerManager;
import com.ralvera.android.ui.movie.filter.FilterGroup;
import com.ralvera.android.ui.movie.filter.VideoGenre;
import com.ralvera.android.ui.movie.view.MovieFeedItemView;
import com.ralvera.android.ui.movie.view.MovieFilterFeedCountView;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.android.ui.util.view.scroll.FetchableLoadingListView;
import com.ralvera.android.ui.util.view.scroll.LoadingDirection;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;
import com.ralvera.utils.Try;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class MovieFeedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, EventRegistrable, PagedFragment {

    private static final Logger LOG = LoggerFactory.getLogger(MovieFeedFragment.class);

    /**
     * Static because TooltipObserver is a static nested class; it only forwards to showTooltip of
     * a fragment that is still reachable.
     */
    private static final TooltipCallback tooltipCallback = new TooltipCallback();

    /**
     * Its searchActive flag decides whether onFilterChanged starts a load.
     */
    private final SearchStateListener searchListener = new SearchStateListener();

    /**
     * These four views are assigned outside this class; onResume dereferences each of them, and
     * applySearchHandler hands loadingList to the search bar.
     */
    public FetchableLoadingListView loadingList;

    public RecyclerView feedRecycler;

    public SwipeRefreshLayout refreshLayout;

    public EmptyResultView emptyView;

    /**
     * Passed into every adapter that createFeedAdapter builds.
     */
    public MovieFilterFeedCountView.FeedCountListener countViewListener;

    private MovieFeedAdapter feedAdapter;

    /**
     * Stays null until the first onResume that obtains a session; that null check guards the
     * one-time setup.
     */
    private MovieManager feedSource;

    /**
     * The list the feed shows; it is replaced on filter change and on search end, but not by
     * search results, so refresh always works on the feed list.
     */
    private MovieList feedState;

    /**
     * createFeedAdapter repoints its source and its DOWN callback at each new list and adapter, so
     * paging loads into whatever is displayed.
     */
    private RecyclerScrollHelper scrollHelper;

    private final View.OnClickListener itemClickListener = new ItemClickListener();

    /**
     * Despite the name, it holds the tooltip observer registered on the current adapter, so that
     * the observer can be unregistered when the adapter is replaced.
     */
    private Optional<RecyclerView.AdapterDataObserver> scrollListener = absent();

    private final SearchResultCallback searchResultCallback = new SearchResultCallback();

    /**
     * Absent until onResume setup, so every loop over asSet() before that does nothing.
     */
    private Optional<FeedVideoController> feedController = absent();

    /**
     * The last filter-count header; each new adapter starts with it.
     */
    private Optional<FilterViewData> filterCounts = absent();

    /**
     * Cached from settings and set once the tooltip is shown; it only decides whether new adapters
     * get a TooltipObserver.
     */
    private boolean tooltipShown;

    /**
     * Only the latest fetch is kept, and onStop cancels it.
     */
    private Optional<ListenableFuture<Void>> pendingFetch = absent();

    /**
     * Read by buildFeedState; callers set it, then call onFilterChanged.
     */
    public Optional<VideoGenre> genreFilter = absent();

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        final AppSettings settings = WiperApplication.getInstance().storage;
        this.tooltipShown = settings.isFeedTooltipShown();
    }

    /**
     * Accepts only a SearchBar and wires the listener, loading view and result callback into it;
     * loadingList must already be assigned, or null is handed over.
     */
    @Override
    public final void applySearchHandler(final SearchHandler handler) {
        if (handler instanceof SearchBar) {
            final SearchBar searchBar = (SearchBar) handler;
            searchBar.addListener(this.searchListener);
            searchBar.loadingView = this.loadingList;
            searchBar.resultCallback = this.searchResultCallback;
            searchBar.setSearchType(SearchType.MOVIES);
        } else {
            throw Exceptions.unsupported("Wrong search handler provided");
        }
    }

    /**
     * The new state is always stored, but it is loaded only outside search; after the load,
     * FeedRefreshCallback puts a new adapter around it if the displayed one differs.
     */
    public final void onFilterChanged() {
        LOG.debug("filter changed");
        this.feedState = this.buildFeedState(this.feedSource);
        if (!this.searchListener.searchActive) {
            Futures.addCallback(this.fetchMovies(this.feedState.load()),
                    new FeedRefreshCallback(this.feedSource, this.feedState), MainThreadExecutor.getInstance());
        }
    }

    /**
     * The callback is bound to the feedState of this moment, so a later filter change does not
     * redirect this refresh's result.
     */
    @Override
    public final void onRefresh() {
        final ListenableFuture<Void> movieFuture = this.fetchMovies(this.feedState.refresh());

        final MovieList fetchedFeed = this.feedState;
        final FeedRefreshCallback callback = new FeedRefreshCallback(this.feedSource, fetchedFeed);
        Futures.addCallback(movieFuture, callback, MainThreadExecutor.getInstance());
    }

    @Override
    public final void setUserVisibleHint(final boolean visible) {
        LOG.debug("fragment is {} {} (resumed: {})", visible ? "visible" : "invisible", this, isResumed());

        super.setUserVisibleHint(visible);

        // Keeps the controller's visibility in step with the pager hint; this is a no-op before
        // setup.
        for (final FeedVideoController controller : this.feedController.asSet()) {
            controller.setFragmentVisible(visible);
        }
    }

    /**
     * Shows the hint only when the fragment is attached, resumed and visible, the stored flag is
     * unset, and the feed has items on screen.
     */
    public void showTooltip() {
        final Activity activity = getActivity();
        final WiperApplication app = WiperApplication.getInstance();
        final AppSettings settings = app.storage;

        if (activity != null && isResumed() && !settings.isFeedTooltipShown() && getUserVisibleHint() && this.feedAdapter.getItemCount() > 0 && ViewUtils.isVisible(this.feedRecycler)) {
            // Written asynchronously and also cached in tooltipShown, so adapters built later skip
            // the observer.
            settings.putBooleanAsync("feed_tooltip_shown", true);
            this.tooltipShown = true;
            // The hint is shown as a snackbar on the feed, with the dismiss label upper-cased with
            // Locale.US so that case mapping does not depend on the device locale.
            final Snackbar snackbar = Snackbar.make(this.feedRecycler, R.string.movie_feed_tooltip, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.movie_feed_tooltip_dismiss).toUpperCase(Locale.US), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(getResources().getColor(R.color.wiper_aqua));
            snackbar.show();
        }
    }

    @Override
    public final Optional<FilterableAdapter> getDataSource() {
        // The feed is searched through SearchBar, not filtered in place.
        return absent();
    }

    /**
     * The feed offers no selection either.
     */
    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        return absent();
    }

    /**
     * The block below runs only while feedSource is null and ensureSession returned a client;
     * otherwise nothing is built, feedController stays absent, and the next resume retries.
     */
    @Override
    public final void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        final WiperApplication app = WiperApplication.getInstance();
        final WiperClient2 serviceClient = app.ensureSession(activity);

        if (this.feedSource == null && serviceClient != null) {
            this.feedSource = serviceClient.getFacade();
            this.emptyView.setText(getString(R.string.movie_tag_empty_result));
            this.refreshLayout.setOnRefreshListener(this);

            final LinearLayoutManager layoutManager = this.loadingList.getLayoutManager();
            // The scroll helper must exist before createFeedAdapter, which writes its source and
            // its callbacks.
            this.scrollHelper = new RecyclerScrollHelper(this.feedRecycler, layoutManager);

            this.feedState = this.buildFeedState(this.feedSource);
            // feedAdapter is still null here, so createFeedAdapter has no old adapter to clean up.
            this.feedAdapter = this.createFeedAdapter(this.feedSource, this.feedState);

            final FeedVideoController videoController = new FeedVideoController(activity, this.loadingList, this.feedAdapter, this.feedSource);
            // The activity is held weakly so the controller does not keep it alive.
            if (activity instanceof ToggleCallback) {
                final ToggleCallback listener = (ToggleCallback) activity;
                videoController.listenerRef = new WeakReference<>(listener);
            }
            this.feedController = of(videoController);
            this.feedRecycler.addOnScrollListener(this.scrollHelper);
            this.feedRecycler.addOnScrollListener(videoController.scrollListener);
            // Called after feedController is set, so the controller also receives the adapter and
            // the current visibility.
            this.setFeedAdapter(this.feedAdapter);

            // load() is started first; fetchMovies, which wires the loading view and the playback
            // check, is attached only when isLoadNeeded reports true.
            final ListenableFuture<Void> fetchFuture = this.feedState.load();
            final boolean sourceReady = this.feedState.isLoadNeeded();
            if (sourceReady) {
                this.fetchMovies(fetchFuture);
            }
            // Header counts are requested at once, without waiting for the load.
            this.updateFilterCounts(this.feedSource, this.feedState);
        }

        // This runs on every resume; the resumed flag makes listener registration and the play
        // attempt happen once per pause/resume cycle.
        for (final FeedVideoController controller : this.feedController.asSet()) {
            controller.setFragmentVisible(getUserVisibleHint());

            if (!controller.resumed) {
                FeedVideoController.LOG.debug("resume");
                controller.registerVisibleListeners();
                controller.resumed = true;
                controller.tryStartPlay();
            }
        }
    }

    @Override
    public final void onPause() {
        // This mirrors onResume: it hides the controller and, if it was resumed, stops playback
        // and marks it paused, before super.onPause.
        for (final FeedVideoController controller : this.feedController.asSet()) {
            controller.setFragmentVisible(false);
            MixpanelTracker.feedPaused();

            if (controller.resumed) {
                FeedVideoController.LOG.debug("pause");
                if (controller.fragmentVisible) {
                    controller.stopPlayback();
                }
                final VideoViewPlayerManager manager = controller.playerManager;
                // The cache is trimmed to size -1 only when the player manager has more than one
                // cache slot.
                if (manager.hasMultipleCacheSlots()) {
                    VideoViewPlayerManager.LOG.debug("clear cache");
                    manager.getCache().trimToSize(-1);
                }
                controller.resumed = false;
            }
        }

        super.onPause();
    }

    /**
     * cancel(false) does not interrupt running work; listeners added by fetchMovies still run on
     * cancellation, so the loading view is hidden.
     */
    @Override
    public final void onStop() {
        if (this.feedAdapter != null) {
            this.feedAdapter.clear();
        }
        if (this.scrollHelper != null) {
            this.scrollHelper.release();
        }
        for (final ListenableFuture<Void> fetch : this.pendingFetch.asSet()) {
            fetch.cancel(false);
        }
        this.pendingFetch = absent();
        super.onStop();
    }

    /**
     * Returns the same future it was given, after attaching side effects; callers may add their
     * own callbacks.
     */
    private ListenableFuture<Void> fetchMovies(final ListenableFuture<Void> fetchFuture) {
        LOG.debug("fetch movies {}", fetchFuture);

        for (final FeedVideoController controller : this.feedController.asSet()) {
            // Runs only when a controller exists, once per fetch.
            FeedVideoController.resetPreviewPlayback();

            final Runnable playRunnable = controller.checkPlayRunnable;
            // Runs on the main thread when the fetch completes, whether it succeeds, fails or is
            // cancelled.
            fetchFuture.addListener(playRunnable, MainThreadExecutor.getInstance());
        }

        // The list's empty-result view is asked for until the fetch is done.
        this.pendingFetch = of(fetchFuture);
        this.loadingList.setEmptyViewVisible(true);
        fetchFuture.addListener(new Runnable() {
            @Override
            public void run() {
                MovieFeedFragment.this.loadingList.setEmptyViewVisible(false);
            }
        }, MainThreadExecutor.getInstance());
        return fetchFuture;
    }

    /**
     * Here movieFeed is the MovieManager and feedSource is the MovieList, unlike the field of that
     * name. The old adapter is cleared and its tooltip observer removed; the new adapter is
     * returned but not attached, so callers pass it to setFeedAdapter.
     */
    private MovieFeedAdapter createFeedAdapter(final MovieManager movieFeed, final MovieList feedSource) {
        if (this.feedAdapter != null) {
            this.feedAdapter.clear();
            for (final RecyclerView.AdapterDataObserver oldListener : this.scrollListener.asSet()) {
                this.feedAdapter.unregisterAdapterDataObserver(oldListener);
                this.scrollListener = absent();
            }
        }

        final MovieFeedAdapter adapter = new MovieFeedAdapter(feedSource, movieFeed, this.countViewListener, this.itemClickListener);
        adapter.setFilterData(this.filterCounts);

        this.scrollHelper.source = feedSource;
        // Only the DOWN callback is repointed at the new adapter.
        final RecyclerListScrollCallback listener = this.scrollHelper.callbacks.get(LoadingDirection.DOWN);
        listener.adapter = adapter;

        // Adapters built after the tooltip was shown get no observer.
        if (!this.tooltipShown) {
            // observer holds this fragment weakly and offers the tooltip once the feed changes
            final RecyclerView.AdapterDataObserver tooltipListener = new TooltipObserver(this);
            this.scrollListener = of(tooltipListener);
            adapter.registerAdapterDataObserver(tooltipListener);
        }

        return adapter;
    }

    /**
     * Orders are the manager filter's orders merged with featured, or just featured when the
     * filter is absent. Predicates are the filter's own predicates followed by the extra ones.
     * Example: with no manager filter and a genre, orders = {featured} and predicates =
     * [withTags({genre value}), highRating].
     */
    private MovieList buildFeedState(final MovieManager movieFeed) {
        final FilteredMovieList feedState;
        final Optional<VideoGenre> filter = this.genreFilter;
        if (filter.isPresent()) {
            final TMoviePredicate filterPred = TMoviePredicate.withTags(Collections.singleton(filter.get().getValue()));
            final Set<MovieOrder> orders = Collections.singleton(MovieOrder.featured());
            // The list is named by the predicate's string form; the unfiltered branch uses
            // "featured".
            feedState = new FilteredMovieList(movieFeed.clientApi, filterPred.value.toString(), movieFeed.movieStore, movieFeed.movieRepository,
                    movieFeed.movieFilter.transform(FunctionCombinators.bindSecond(MovieQuery.ORDER_MERGER, orders)).or(orders),
                    CollectionUtils.concat(movieFeed.movieFilter.transform(MovieQuery.PREDICATES_EXTRACTOR).or(Collections.<TMoviePredicate>emptyList()),
                            ImmutableSet.of(filterPred, TMoviePredicate.highRating())));
        } else {
            final Set<MovieOrder> orders = Collections.singleton(MovieOrder.featured());
            feedState = new FilteredMovieList(movieFeed.clientApi, "featured", movieFeed.movieStore, movieFeed.movieRepository,
                movieFeed.movieFilter.transform(FunctionCombinators.bindSecond(MovieQuery.ORDER_MERGER, orders)).or(orders),
                CollectionUtils.concat(movieFeed.movieFilter.transform(MovieQuery.PREDICATES_EXTRACTOR).or(Collections.<TMoviePredicate>emptyList()),
                    Collections.singleton(TMoviePredicate.highRating())));
        }
        return feedState;
    }

    /**
     * The field, the RecyclerView and the controller are all updated together, so they always
     * point at the same adapter.
     */
    private void setFeedAdapter(final MovieFeedAdapter list) {
        LOG.debug("set movie source with adapter {} size {}", list, list.getItemCount());
        this.feedAdapter = list;
        this.feedRecycler.setAdapter(list);

        for (final FeedVideoController controller : this.feedController.asSet()) {
            controller.setAdapter(list);
            controller.setFragmentVisible(getUserVisibleHint());
        }
    }

    /**
     * Counts are fetched only when OptionalUtils.matches accepts the manager's filter; otherwise
     * any existing header is cleared.
     */
    private void updateFilterCounts(final MovieManager movieFeed, final MovieList movieList) {
        if (OptionalUtils.matches(movieFeed.movieFilter, new MovieManagerPredicate(movieFeed))) {
            final Iterable<TMoviePredicate> movieFilters = movieList.predicates;
            // Each predicate maps to an optional FilterGroup; only present groups are kept.
            final Iterable<FilterGroup> groups = Optional.presentInstances(CollectionUtils.transform(movieFilters, FilterGroup.getByPredicate));

            final ListenableFuture<CountResult> countFuture;
            // An empty predicate list sends no request and uses Futures.emptyFuture instead.
            if (movieFilters.iterator().hasNext()) {
                final CountMovies.CountMoviesRequest countRequest = new CountMovies.CountMoviesRequest(ImmutableList.copyOf(movieFilters));
                // The response is converted on the client's background executor; the callback
                // below runs on the main thread.
                countFuture = Futures.transform(movieFeed.connection.executeRequest(countRequest), CountMovies.getSearchCount, movieFeed.clientApi.getBackgroundExecutor());
            } else {
                countFuture = Futures.emptyFuture();
            }

            final FilterCountCallback filterCountCallback = new FilterCountCallback(groups);
            Futures.addCallback(countFuture, filterCountCallback, MainThreadExecutor.getInstance());
        } else if (this.feedAdapter != null) {
            this.filterCounts = absent();
            this.feedAdapter.setFilterData(this.filterCounts);
        }
    }

    /*
     * Callbacks
     */

    final class ItemClickListener implements View.OnClickListener {

        /**
         * Only taps on MovieFeedItemView open a movie; the analytics event is sent before
         * navigation.
         */
        @Override
        public final void onClick(final View view) {
            if (view instanceof MovieFeedItemView) {
                final MovieFeedItemView movie = (MovieFeedItemView) view;
                final long movieID = movie.getMovieID();
                LOG.debug("Movie chosen {}", movieID);
                MovieFeedFragment.this.onEvent(AnalyticsEvents.STARTED_VIDEO);
                MovieFeedFragment.this.getNavigator().openMovie(movieID);
            }
        }

    }

    final class SearchStateListener implements SearchHandler.SearchListener {

        boolean searchActive;

        /**
         * While a search is running, pull-to-refresh is disabled, video previews are hidden, and
         * the recycler is replaced by the empty view with the search tip.
         */
        @Override
        public final void onSearchStart() {
            this.searchActive = true;
            MovieFeedFragment.this.emptyView.setText(MovieFeedFragment.this.getString(R.string.search_movie_extanded_tip));
            // Clearing the listener and disabling the layout both stop a refresh during search.
            MovieFeedFragment.this.refreshLayout.setOnRefreshListener(null);
            MovieFeedFragment.this.refreshLayout.setEnabled(false);
            for (final FeedVideoController controller : MovieFeedFragment.this.feedController.asSet()) {
                controller.setFragmentVisible(false);
            }
            LOG.warn("trigered {}", true);
            ViewUtils.setVisibleOrGone(MovieFeedFragment.this.emptyView, true);
            ViewUtils.setVisibleOrGone(MovieFeedFragment.this.feedRecycler, !true);
        }

        /**
         * The feed is rebuilt from the current genre with a fresh adapter and counts, then refresh
         * and the recycler are restored.
         */
        @Override
        public final void onSearchEnd() {
            this.searchActive = false;
            MovieFeedFragment.this.feedState = MovieFeedFragment.this.buildFeedState(MovieFeedFragment.this.feedSource);
            MovieFeedFragment.this.setFeedAdapter(MovieFeedFragment.this.createFeedAdapter(
                    MovieFeedFragment.this.feedSource, MovieFeedFragment.this.feedState));
            MovieFeedFragment.this.updateFilterCounts(MovieFeedFragment.this.feedSource, MovieFeedFragment.this.feedState);
            MovieFeedFragment.this.emptyView.setText(MovieFeedFragment.this.getString(R.string.movie_tag_empty_result));
            MovieFeedFragment.this.refreshLayout.setOnRefreshListener(MovieFeedFragment.this);
            MovieFeedFragment.this.refreshLayout.setEnabled(true);
            final boolean trigered = false;
            LOG.warn("trigered {}", trigered);
            ViewUtils.setVisibleOrGone(MovieFeedFragment.this.emptyView, trigered);
            ViewUtils.setVisibleOrGone(MovieFeedFragment.this.feedRecycler, !trigered);
            LOG.warn("on search finished");
        }

    }

    /**
     * Holds the manager and list the fetch was started with, not whatever is current when it
     * completes.
     */
    final class FeedRefreshCallback implements FutureCallback {

        private final MovieManager sourceFilter;
        private final MovieList sourceResult;

        public FeedRefreshCallback(final MovieManager movieFeed, final MovieList movieList) {
            this.sourceFilter = movieFeed;
            this.sourceResult = movieList;
        }

        @Override
        public final void onSuccess(final Object result) {
            LOG.debug("Filter refresh got update");
            // Counts are refreshed before a possible adapter swap.
            MovieFeedFragment.this.updateFilterCounts(this.sourceFilter, this.sourceResult);

            // A new adapter is built only when CollectionUtils.equal reports that the fetched list
            // and the displayed adapter differ, as after a filter change.
            if (!CollectionUtils.equal(this.sourceResult, MovieFeedFragment.this.feedAdapter)) {
                MovieFeedFragment.this.setFeedAdapter(
                        MovieFeedFragment.this.createFeedAdapter(this.sourceFilter, this.sourceResult));
            }
        }

        @Override
        public final void onFailure(final @Nonnull Throwable e) {
            LOG.error("Fetch failure {}", GeneralUtils.describeThrowable(e));
            // UnknownHostException is an IOException, so the second test alone covers both; a
            // cancellation from onStop shows no message.
            if (e instanceof UnknownHostException || e instanceof IOException) {
                UiUtils.showConnectionLost();
            }
        }

    }

    /**
     * Holds the groups derived when the count request was made.
     */
    final class FilterCountCallback implements FutureCallback {

        private final Iterable<FilterGroup> groupFilters;

        public FilterCountCallback(final Iterable<FilterGroup> groups) {
            this.groupFilters = groups;
        }

        @Override
        public final void onSuccess(final Object result) {
            final CountResult countResult = (CountResult) result;
            // The header is updated only if an adapter exists.
            if (MovieFeedFragment.this.feedAdapter != null) {
                final int count = countResult.count;
                final boolean exact = countResult.exact;
                // The TreeSet orders groups by their natural order and merges duplicates, so two
                // predicates from one group give one entry.
                final TreeSet<FilterGroup> groupSet = new TreeSet<>();
                CollectionUtils.addAll(groupSet, this.groupFilters);
                final FilterViewData filterViewData = new FilterViewData(count, exact, groupSet);
                MovieFeedFragment.this.filterCounts = of(filterViewData);
                MovieFeedFragment.this.feedAdapter.setFilterData(MovieFeedFragment.this.filterCounts);
            }
        }

        @Override
        public final void onFailure(final @Nonnull Throwable e) {
            LOG.error("Filter count failure {}", GeneralUtils.describeThrowable(e));
            // On failure the header is cleared instead of left stale.
            if (MovieFeedFragment.this.feedAdapter != null) {
                MovieFeedFragment.this.filterCounts = absent();
                MovieFeedFragment.this.feedAdapter.setFilterData(MovieFeedFragment.this.filterCounts);
            }
        }

    }

    /**
     * Handles a finished search: a non-null list replaces the displayed adapter, is loaded through
     * fetchMovies and gets counts, while feedState keeps the feed list.
     */
    final class SearchResultCallback extends CancellableTask<MovieList> {

        @Override
        public final void onResult(final Try<MovieList> result) {
            for (final MovieList movieList : Optional.fromNullable(result.orNull()).asSet()) {
                LOG.warn("trigered {}", false);
                ViewUtils.setVisibleOrGone(MovieFeedFragment.this.emptyView, false);
                ViewUtils.setVisibleOrGone(MovieFeedFragment.this.feedRecycler, !false);
                MovieFeedFragment.this.setFeedAdapter(
                        createFeedAdapter(MovieFeedFragment.this.feedSource, movieList));
                // Loaded after setFeedAdapter, so the controller's play check sees the new
                // adapter.
                MovieFeedFragment.this.fetchMovies(movieList.load());
                MovieFeedFragment.this.updateFilterCounts(MovieFeedFragment.this.feedSource, movieList);
                LOG.warn("search result built");
            }
        }

    }

    /**
     * Holds the fragment weakly and offers it the tooltip whenever the feed's items change.
     */
    static final class TooltipObserver extends RecyclerView.AdapterDataObserver {
        /**
         * A weak reference, so the adapter holding this observer does not keep the fragment alive.
         */
        private final WeakReference<MovieFeedFragment> fragment;

        TooltipObserver(final MovieFeedFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void onChanged() {
            // A collected fragment yields absent, and TooltipCallback then does nothing.
            tooltipCallback.onResult(Optional.fromNullable(this.fragment.get()));
        }

        /**
         * Inserts count as a change; other range notifications keep the base class's empty
         * handlers.
         */
        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            onChanged();
        }
    }

    /**
     * Stateless, so one shared instance serves all observers.
     */
    final static class TooltipCallback implements WeakCallbacks.OptionalCallback<MovieFeedFragment> {

        @Override
        public final void onResult(final Optional<MovieFeedFragment> fragment) {
            for (final MovieFeedFragment tooltipRef : fragment.asSet()) {
                tooltipRef.showTooltip();
            }
        }

    }

}
