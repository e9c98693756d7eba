/*
 * Coordinates the client's movie data. Movies are looked up in the MovieStore first and otherwise
 * read from the server over the WiperApiConnection, and loaded movies are put back into the store.
 * Watching and unwatching edit the local "watch_list" feed on the background executor, while
 * WatchListSyncAdapter saves the same operation separately. The movie filter comes from the
 * options store and is read again whenever the options notify this manager; observers of
 * observable hear about filter changes and resets. Playback positions are handed to
 * MovieViewDataManager.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.ralvera.core.struct.TVideoPersonalInfo;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Throwables;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TFullOption;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class MovieManager implements Observer<Object> {

	/**
	 * These static function objects take the manager as an argument, so callers can apply its
	 * operations without holding a reference to the instance.
	 */
	public static final BinaryFunction<MovieManager, Long, ListenableFuture<Movie>> PLAYLIST_LOADER = new MovieLoader();
	public static final Function<MovieManager,String> USERNAME = new UsernameGetter();
	public static final BinaryFunction<MovieManager, Movie, Optional<File>> LOCAL_FILE = new LocalFileLoader();

	public static final Function<MovieManager, CookieFetcher> FULL_INFO = new FilterGetter();
	public static final BinaryFunction<MovieManager, Movie, ListenableFuture<Movie>> MOVIE_FULL_LOADER = new UsernameFunction();

	public static final Logger LOG = Loggers.getLogger(MovieManager.class, Markers.player);

	/**
	 * An inner instance bound to this manager that simply delegates to findMovie.
	 */
	public final Function<Either<String, Long>,ListenableFuture<Movie>> filterMovieLoader = new FilterMovieLoader();
	/**
	 * observable is notified when movieFilter changes in handleUpdate and when reset clears
	 * everything.
	 */
	public final ObservableValue<MovieManager> observable = ObservableValue.of(this);

	public final WiperClientApi clientApi;
	public final WiperApiConnection connection;
	private final OptionsStore optionsStore;

	public final File localDirectory;
	public final MovieStore movieStore;
	public final MovieDownloadStore downloadStore;
	public final FeedMovieRepository movieRepository;
	/**
	 * Memoized, so a single WatchList over movieRepository is built on the first get() and reused
	 * after that.
	 */
	public final Supplier<WatchList> watchListSupplier = Suppliers.memoize(new MovieSupplier());
	public final CookieFetcher cookieFetcher;
	private final WatchListSyncAdapter watchListSyncAdapter;
	/**
	 * movieFilter stays absent unless the "movie_filter" option holds a MovieQuery.
	 */
	public Optional<MovieQuery> movieFilter = Optional.absent();
	/**
	 * fullInfoApplier puts the movie into movieStore and returns the same instance, so it can
	 * serve as a future transform.
	 */
	final Function<Movie, Movie> fullInfoApplier = new MovieFullInfoApplier();
	public final ObservableValue2<Optional<GetPredicatesSettings.GetPredicatesSettingsResult>> filterSettings = ObservableValue2.of(Optional.<GetPredicatesSettings.GetPredicatesSettingsResult>absent());
	private final MovieViewDataManager viewDataManager;

	public MovieManager(
			final WiperClientApi clientApi,
			final ServiceFactory serviceFactory) {
		this.clientApi = Preconditions.checkNotNull(clientApi);
		this.connection = clientApi.getWiperApiConnection();
		this.optionsStore = serviceFactory.getOptions();

		final ClientStore clientStore = clientApi.getClientStore();
		this.localDirectory = clientStore.getDirectories().getMoviesDir();
		// movieStore is created before movieRepository, which is built on top of it.
		// movieRepository in turn is created before watchListSyncAdapter, which uses it.
		this.movieStore = new MovieStore(clientStore);
		this.downloadStore = new MovieDownloadStore(clientStore);
		this.movieRepository = new FeedMovieRepository(clientStore, movieStore);
		this.cookieFetcher = new CookieFetcher(clientApi);
		this.watchListSyncAdapter = new WatchListSyncAdapter(clientApi, movieRepository);
		// The filter is read before this manager subscribes to the options, so later option
		// changes arrive through handleUpdate.
		this.movieFilter = readMovieFilter(optionsStore);
		this.optionsStore.addObserver(this);
		// MovieViewDataManager receives this manager last, after every other field has been
		// assigned.
		this.viewDataManager = new MovieViewDataManager(clientApi, this);
	}

	private static Optional<MovieQuery> readMovieFilter(final OptionsStore optionsStore) {
		// Returns absent when the option is missing or when its extracted value is not a
		// MovieQuery.
		return OptionalUtils.filterByType(Optional.fromNullable(optionsStore.get("movie_filter"))
				.transform(TFullOption.valueExtractor), MovieQuery.class);
	}

	private ListenableFuture<Movie> loadMovie(final Either<String, Long> movieEither) {
		// Always goes to the server without checking the store. The response is unpacked with
		// ReadMovie.resultExtractor on the background executor.
		return  Futures.transform(connection.executeRequest(new ReadMovie.ReadMovieRequest(movieEither)),
				ReadMovie.resultExtractor, clientApi.getBackgroundExecutor());
	}

	/**
	 * The local feed update and the server save are started separately, so the returned future can
	 * finish before the local "watch_list" feed is changed. An ID that is already in the feed gets
	 * appended again.
	 */
	public ListenableFuture<Boolean> watchMovie(final long movieId) {
		clientApi.getBackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				FeedMovieRepository repository = movieRepository;
				FeedMovies watchList = repository.get("watch_list");
				if (watchList == null) {
					// When no watch list has been stored yet, one is created that holds only this
					// ID.
					repository.addValue(FeedMovies.of("watch_list", Collections.singletonList(Long.valueOf(movieId))));
				} else {
					repository.addValue(FeedMovies.of("watch_list",
							ImmutableList.copyOf(CollectionUtils.concat(watchList.getMovieIDs(), Collections.singletonList(Long.valueOf(movieId))))));
				}
			}
		});
		// The adapter's result is replaced with TRUE once the save finishes.
		return Futures.transform(watchListSyncAdapter.saveOperation(new WatchListOperation(movieId, false)), Functions.constant(Boolean.TRUE));
	}

	/**
	 * On a store hit the stored movie is returned at once. On a miss the movie goes through
	 * findMovie, which checks the store again before loading, and the loaded movie is then stored
	 * through fullInfoApplier.
	 */
	public ListenableFuture<Movie> getMovie(final Long id) {
		Movie movie = movieStore.get(id);
		return movie == null ?
				Futures.transform(findMovie(Either.ofRight(id)), fullInfoApplier, clientApi.getBackgroundExecutor()) :
				Futures.immediateFuture(movie);
	}

	/**
	 * A right value is a movie ID and can be answered from the store. A left value is a string key
	 * and is always loaded from the server. Movies loaded here are not stored.
	 */
	public ListenableFuture<Movie> findMovie(final Either<String, Long> movieEither) {
		ListenableFuture<Movie> result;
		if(movieEither.right.isPresent()) {
			Long ID = movieEither.right.orNull();
			Movie movie = movieStore.get(ID);
			result = movie == null ?
					loadMovie(movieEither) :
					Futures.immediateFuture(movie);
		}
		else {
			result = loadMovie(movieEither);
		}
		return result;
	}

	public void reportPosition(
			final Movie movie,
			final boolean trailer,
			final long pos,
			final long duration) {
		MovieEntity fullVideo = trailer ? movie.getPreviewTrailer() : movie.getVideo();
		if (fullVideo != null) {
			// Milliseconds are truncated to whole seconds, so a position of 90500 becomes 90.
			long realPos = TimeUnit.MILLISECONDS.toSeconds(pos);
			long realDuration = TimeUnit.MILLISECONDS.toSeconds(duration);
			LOG.debug("start position = {}sec, duration = {}sec, pos={}", realPos, realDuration, realPos + realDuration);
			long videoId = fullVideo.getID();
			LOG.debug("send view data, videoId={}, pos={}, isTrailer={}", videoId, realPos + realDuration, trailer);
			// A trailer position only queues a PostUpdateRunnable. For the full video, a
			// SetPositionTask is submitted and LocalUpdateCallback handles its result.
			if (trailer) {
				viewDataManager.executor.execute(viewDataManager.new PostUpdateRunnable(videoId, realPos, realDuration, movie, trailer));
			} else {
				Futures.addCallback(viewDataManager.executor.submit(viewDataManager.new SetPositionTask(movie, realPos, realDuration)),
						viewDataManager.new LocalUpdateCallback(videoId, realPos, realDuration, trailer));
			}
		}
	}

	@Override
	public void handleUpdate(final Object source) {
		Optional<MovieQuery> newFilter = readMovieFilter(optionsStore);
		// When the option is absent or is not a MovieQuery, the set is empty, so the loop body
		// never runs and movieFilter stays as it is.
		for (Boolean empty : newFilter.transform(MovieQuery.EMPTY_QUERY_FILTER).asSet()) {
			// A new filter that is empty while no filter is set counts as no change, so observers
			// are not notified.
			if (empty && !movieFilter.isPresent()) {
				LOG.debug("both empty filters");
			}
			else if (!newFilter.equals(movieFilter)) {
				LOG.debug("movie filter was updated");
				movieFilter = newFilter;
				observable.notifyObservers();
			}
		}
	}

	/**
	 * Sends the like/dislike to the server; once it is accepted the movie's counters and personal
	 * info change locally (Video.updateImpression), the stored movie is replaced and the callback
	 * gets the movie on the main thread.
	 */
	public void updateImpression(final Movie movie, final TVideoPersonalInfo.Impression impression, final FutureCallback<Movie> callback) {
		final ListenableFuture<SetImpression.SetImpressionResult> sent = connection.executeRequest(new SetImpressionRequest(movie.getID(), impression));
		final ListenableFuture<Movie> updated = Futures.transform(sent, new Function<SetImpression.SetImpressionResult, Movie>() {
			@Override
			public Movie apply(SetImpression.SetImpressionResult result) {
				// The passed-in movie object is changed in place before it is stored, so the
				// caller's reference also reflects the new impression.
				movie.getVideo().updateImpression(impression);
				movieStore.addValue(movie);
				return movie;
			}
		});
		Futures.addCallback(updated, callback, MainThreadExecutor.getInstance());
	}

	/**
	 * Request that sends a movie ID and the impression's enum name to the movie controller, and
	 * expects a SetImpressionResult in return.
	 */
	static final class SetImpressionRequest extends TypedApiRequest<SetImpression.SetImpressionResult> {
		private final long movieID;
		private final TVideoPersonalInfo.Impression impression;

		SetImpressionRequest(long movieID, TVideoPersonalInfo.Impression impression) {
			this.movieID = movieID;
			this.impression = impression;
		}

		@Override
		protected ApiCommand getCommand() {
			return SetImpression.SetImpressionCommand.of(movieID, impression.name());
		}

		@Override
		protected Class<? extends SetImpression.SetImpressionResult> getResultClass() {
			return SetImpression.SetImpressionResult.class;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.movie;
		}
	}

	/**
	 * Mirrors watchMovie: the local edit and the server save run separately, and nothing changes
	 * locally when no watch list is stored.
	 */
	public ListenableFuture<Void> unwatchMovie(final long movieId) {
		clientApi.getBackgroundExecutor().execute(new Runnable() {
			@Override
			public void run() {
				FeedMovieRepository repository = movieRepository;
				FeedMovies watchList = repository.get("watch_list");
				if (watchList != null) {
					List<Long> movieIDs = Lists.newArrayList(watchList.getMovieIDs());
					// Boxing the ID makes this call remove(Object), which drops the first equal
					// ID, instead of remove(int), which would treat the ID as an index.
					movieIDs.remove(Long.valueOf(movieId));
					repository.addValue(FeedMovies.of("watch_list", ImmutableList.copyOf(movieIDs)));
				}
			}
		});
		return watchListSyncAdapter.saveOperation(new WatchListOperation(movieId, true));
	}

	/**
	 * The address of the server the session talks to; movie files are served under it.
	 */
	public String getServerUri() {
		return clientApi.getConnectionSettings().getServerUri().toString();
	}

	/**
	 * Clears all three stores, drops the filter and then notifies observers, so they see the
	 * emptied state.
	 */
	public void reset() {
		movieStore.clear();
		downloadStore.clear();
		movieRepository.clear();
		movieFilter = Optional.absent();
		observable.notifyObservers();
	}

	public String getUsername() {
		return clientApi.getConnectionSettings().getUserName();
	}

	static final class MovieLoader implements BinaryFunction<MovieManager, Long, ListenableFuture<Movie>> {
		@Override
		public ListenableFuture<Movie> apply2(final MovieManager movieManager, final Long input) {
			return movieManager.getMovie(input);
		}
	}

	final class MovieSupplier implements Supplier<WatchList> {
		@Override
		public WatchList get() {
		return new WatchList(movieRepository);
		}
	}

	/**
	 * Lets findMovie be submitted to an executor. Because its result is itself a future, the
	 * caller has to dereference it.
	 */
	final class MovieCallable implements Callable<ListenableFuture<Movie>>  {
		private final Either<String, Long> movieEither;

		public MovieCallable(final Either<String, Long> movieEither) {
			this.movieEither = movieEither;
		}

		@Override
		public ListenableFuture<Movie> call() {
			return findMovie(movieEither);
		}
	}

	static final class UsernameGetter implements Function<MovieManager, String> {

		@Override
		public String apply(final MovieManager movieManager) {
			return movieManager.getUsername();
		}
	}

	static final class LocalFileLoader implements BinaryFunction<MovieManager, Movie, Optional<File>> {

		@Override
		public Optional<File> apply2(final MovieManager manager, final Movie movie) {
			// A file is returned only when the movie's download is completed and the local file
			// exists on disk. In every other case the result is absent.
			Optional<File> result = Optional.absent();
			Optional<MovieDownload> download = manager.downloadStore.getByMovieId(movie.getID());
			Optional<MovieDownload> completedDownload = OptionalUtils.filterOptional(download, MovieDownload.isCompleted);
			if (completedDownload.isPresent()) {
				File file = movie.getLocalFile(manager.localDirectory);
				if (file != null && file.exists()) {
					result = Optional.of(file);
				}
			}
			return result;
		}
	}

	static final class FilterGetter implements Function<MovieManager, CookieFetcher> {
		@Override
		public CookieFetcher apply(final MovieManager input) {
			return input.cookieFetcher;
		}
	}

	public final class FilterMovieLoader implements Function<Either<String, Long>,ListenableFuture<Movie>> {
		@Override
		public ListenableFuture<Movie> apply(final Either<String, Long> input) {
			return findMovie(input);
		}
	}

	static final class UsernameFunction implements BinaryFunction<MovieManager, Movie, ListenableFuture<Movie>> {
		@Override
		public ListenableFuture<Movie> apply2(final MovieManager movieManager, final Movie movie) {
			// Futures.dereference turns the executor's future of a future into a single future of
			// the movie.
			ListenableFuture<Movie> future = Futures.dereference(movieManager.clientApi.getBackgroundExecutor().submit(movieManager.new MovieCallable(Either.ofRight(movie.getID()))));
			// a movie that already has full info is kept when reloading it fails
			return movie.hasFullInfo() ?
					com.google.common.util.concurrent.Futures.catchingAsync(future, Throwable.class, new AsyncFunction<Throwable, Movie>() {
						@Override
						public ListenableFuture<Movie> apply(@Nonnull final Throwable t) {
							LOG.warn("Failed to get full info for Movie {}, {}", movie.getID(), Throwables.getStackTraceAsString(t));
							return Futures.immediateFuture(movie);
						}
					}) :
					future;
		}
	}

	final class MovieFullInfoApplier implements Function<Movie,Movie> {
		@Override
		public Movie apply(final Movie movie) {
			movieStore.addValue(movie);
			return movie;
		}
	}
}
