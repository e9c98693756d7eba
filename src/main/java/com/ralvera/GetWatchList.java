/*
 * Fetches the watch list from the movie controller. The request builds a command whose only
 * content is its type, get_watch_list. The reply's data array is read into a list of Movie objects
 * on GetWatchListResult.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

public final class GetWatchList
{
	public static final class GetWatchListRequest extends TypedApiRequest<GetWatchListResult>
	{
		@Override
		protected final ApiCommand getCommand()
		{
			// A new command is built on each call; it carries nothing but its type.
			return new GetWatchListCommand();
		}

		@Override
		protected final Class<? extends GetWatchListResult> getResultClass()
		{
			return GetWatchListResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	public static final class GetWatchListCommand extends ApiCommand
	{
		@Override
		public final String getType()
		{
			return "get_watch_list";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class GetWatchListResult extends CommandResult
	{
		@JsonProperty("data")
		private List<Movie> movies;

		@Override
		public String toString()
		{
			return "GetWatchList.Result(movies=" + getMovies() + ")";
		}
	}
}
