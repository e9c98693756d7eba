/*
 * Reads one movie from the movie controller by either an alias or a numeric id. ReadMovieRequest
 * passes its Either to ReadMovieCommand, which wraps it in MovieIdentifierData under data with
 * type read. NON_NULL inclusion means only the side that was set is serialized. The reply's data
 * is read into ReadMovieResult, and resultExtractor returns the Movie from it.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class ReadMovie
{
	public static final Function<ReadMovieResult, Movie> resultExtractor = new FullMovieFunction();


	public static final class ReadMovieRequest extends TypedApiRequest<ReadMovieResult>
	{
		/**
		 * The left side holds an alias string and the right side a numeric id.
		 */
		private final Either<String, Long> movieIdentifier;

		public ReadMovieRequest(Either<String, Long> movieIdentifier)
		{
			this.movieIdentifier = movieIdentifier;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			return ReadMovieCommand.of(movieIdentifier);
		}

		@Override
		protected final Class<? extends ReadMovieResult> getResultClass()
		{
			return ReadMovieResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static final class ReadMovieCommand extends ApiCommand
	{
		@JsonProperty("data")
		private final MovieIdentifierData data;


		private ReadMovieCommand(Either<String, Long> identifier)
		{
			this.data = new MovieIdentifierData(identifier);
		}

		public static ReadMovieCommand of(Either<String, Long> identifier)
		{
			return new ReadMovieCommand(identifier);
		}

		@Override
		public final String getType()
		{
			return "read";
		}
	}


	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static final class MovieIdentifierData
	{
		@JsonProperty("alias")
		private String alias;
		@JsonProperty("id")
		private Long movieID;


		/**
		 * When the left side is present it is used even if the right side is also set. With
		 * neither side present, movieID stays null, and under NON_NULL the data object is sent
		 * empty.
		 */
		public MovieIdentifierData(Either<String, Long> identifier)
		{
			// an alias, when given, is sent lower-cased instead of the numeric id
			if (identifier.left.isPresent())
			{
				// toLowerCase() uses the JVM default locale; for example, "Matrix" is sent as
				// "matrix".
				this.alias = identifier.left.orNull().toLowerCase();
			}
			else
			{
				this.movieID = identifier.right.orNull();
			}
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class ReadMovieResult extends CommandResult
	{
		@JsonProperty("data")
		private Movie fullMovie;

		@Override
		public String toString()
		{
			return "ReadMovie.Result(fullMovie=" + getFullMovie() + ")";
		}
	}


	static final class FullMovieFunction implements Function<ReadMovieResult, Movie>
	{
		private FullMovieFunction() {}

		@Override
		public final Movie apply(ReadMovieResult input)
		{
			return input.getFullMovie();
		}
	}
}
