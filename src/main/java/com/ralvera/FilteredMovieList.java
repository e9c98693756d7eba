/*
 * Keeps a movie list tied to one named feed in the FeedMovieRepository. The feed's stored movies
 * are read when the list is built and again before each update is handled. Every batch the parent
 * MovieList loads, using the given orders and predicates, is written back as that feed's list of
 * movie IDs.
 */
package com.ralvera;

import java.util.List;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;

public final class FilteredMovieList extends MovieList {
	private final FeedMovieRepository repository;
	private final String feedName;
	/**
	 * The feed's movies as the repository last gave them, then as the list loaded them.
	 */
	private List<Movie> currentMovies = ImmutableList.of();

	public FilteredMovieList(
			final WiperClientApi clientApi,
			final String feedName,
			final MovieStore source,
			final FeedMovieRepository repository,
			final Iterable<MovieOrder> orders,
			final Iterable<TMoviePredicate> predicates) {
		super(clientApi, source, orders, predicates);

		this.repository = Preconditions.checkNotNull(repository);
		this.feedName = Preconditions.checkNotNull(feedName);

		// This runs after super(...) and after both fields are set, because reloading needs
		// repository and feedName.
		reloadMovies();
	}

	private void reloadMovies() {
		this.currentMovies = repository.getMovies(feedName);
	}

	@Override
	protected void onMoviesLoaded(final Iterable<Movie> movies) {
		super.onMoviesLoaded(movies);
		// this.movies is the parent's field, which super.onMoviesLoaded has just refreshed.
		currentMovies = this.movies;
		// Only the movie IDs are saved under feedName, so the next reloadMovies reads back the
		// same feed.
		repository.addValue(FeedMovies.of(feedName, ImmutableList.copyOf(CollectionUtils.transform(currentMovies, Movie.getID)) ));
	}

	@Override
	public void handleUpdate(final Object source) {
		reloadMovies();
		super.handleUpdate(source);
	}
}
