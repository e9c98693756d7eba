/*
 * Runs a paged movie search on the movie controller. SelectMoviesRequest holds predicates,
 * ordering, limit and offset, and checks the paging bounds only when getCommand builds the
 * SelectMoviesCommand, which is serialized with type select. The reply's data array lands in
 * SelectMoviesResult, and getMovies returns it as an ImmutableList.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import java.util.List;

public final class SelectMovies
{
	public static final int MAX_FETCH_LIMIT = 30;
	public static final int MAX_OFFSET = 2000;
	/**
	 * Shared, stateless extractor; each call makes a fresh immutable copy, so the list it returns
	 * cannot be modified.
	 */
	public static final Function<SelectMoviesResult, ImmutableList<Movie>> getMovies = new MoviesFunction();


	public static final class SelectMoviesRequest extends TypedApiRequest<SelectMoviesResult>
	{
		private final List<TMoviePredicate> predicates;
		private final List<MovieOrder> orderBy;
		private final int limit;
		private final int offset;


		/**
		 * Values are stored unchecked, so a limit of 0 or 31 is accepted here and only rejected
		 * when getCommand runs.
		 */
		public SelectMoviesRequest(List<TMoviePredicate> predicates, List<MovieOrder> orderBy, int limit, int offset)
		{
			this.predicates = predicates;
			this.orderBy = orderBy;
			this.limit = limit;
			this.offset = offset;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			// offset must lie in [0, MAX_OFFSET], limit in [1, MAX_FETCH_LIMIT]
			Preconditions.checkRange(0, MAX_OFFSET, this.offset);
			Preconditions.checkRange(1, MAX_FETCH_LIMIT, this.limit);
			// The bounds checks run before the command is built, so a request with out-of-range
			// paging fails at this point instead of producing a command.
			return SelectMoviesCommand.of(this.predicates, this.orderBy, this.limit, this.offset);
		}

		@Override
		protected final Class<? extends SelectMoviesResult> getResultClass()
		{
			return SelectMoviesResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	@RequiredArgsConstructor(staticName = "of")
	public static final class SelectMoviesCommand extends ApiCommand
	{
		@JsonProperty("predicates")
		private final List<TMoviePredicate> predicates;
		@JsonProperty("orderBy")
		private final List<MovieOrder> orderBy;
		@JsonProperty("limit")
		private final int limit;
		@JsonProperty("offset")
		private final int offset;

		@Override
		public final String getType()
		{
			return "select";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class SelectMoviesResult extends CommandResult
	{
		@JsonProperty("data")
		private List<Movie> movies;

		@Override
		public String toString()
		{
			return "SelectMovies.Result(movies=" + getMovies() + ")";
		}
	}


	static final class MoviesFunction implements Function<SelectMoviesResult, ImmutableList<Movie>>
	{
		private MoviesFunction() {}

		@Override
		public final ImmutableList<Movie> apply(SelectMoviesResult input)
		{
			// copyOf throws NullPointerException if the list is null or contains a null element,
			// for example when the reply had no data field.
			return ImmutableList.copyOf(input.getMovies());
		}
	}
}
