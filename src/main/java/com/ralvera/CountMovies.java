/*
 * Sends a count command with a list of movie predicates to the movie controller and exposes the
 * count from the reply. CountMoviesRequest keeps the predicate list and hands it unchanged to
 * CountMoviesCommand, which serializes it under predicates with type count. The reply's data field
 * is read into CountMoviesResult, and getSearchCount pulls the CountResult out of it.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TMoviePredicate;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import java.util.List;

public final class CountMovies
{
	/**
	 * Shared, stateless extractor: a null input throws NullPointerException, and a result whose
	 * data field was never set yields null.
	 */
	public static final Function<CountMoviesResult, CountResult> getSearchCount = new MovieSearchCountFunction();


	public static final class CountMoviesRequest extends TypedApiRequest<CountMoviesResult>
	{
		private final List<TMoviePredicate> predicates;

		public CountMoviesRequest(List<TMoviePredicate> predicates)
		{
			// The list is stored by reference, so any later change the caller makes to it shows up
			// in commands built afterwards.
			this.predicates = predicates;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			return CountMoviesCommand.of(predicates);
		}

		@Override
		protected final Class<? extends CountMoviesResult> getResultClass()
		{
			return CountMoviesResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	@RequiredArgsConstructor(staticName = "of")
	public static final class CountMoviesCommand extends ApiCommand
	{
		@JsonProperty("predicates")
		private final List<TMoviePredicate> predicates;

		@Override
		public final String getType()
		{
			return "count";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class CountMoviesResult extends CommandResult
	{
		@JsonProperty("data")
		private CountResult movieSearchCount;

		@Override
		public String toString()
		{
			return "CountMovies.Result(movieSearchCount=" + getMovieSearchCount() + ")";
		}
	}


	static final class MovieSearchCountFunction implements Function<CountMoviesResult, CountResult>
	{
		private MovieSearchCountFunction() {}

		@Override
		public final CountResult apply(CountMoviesResult input)
		{
			return input.getMovieSearchCount();
		}
	}
}
