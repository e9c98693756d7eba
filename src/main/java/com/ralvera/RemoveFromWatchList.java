/*
 * Wraps a remove-from-watch-list call on the movie controller, mirroring AddToWatchList. The
 * request's movie id goes into a command serialized as movie_id with type remove_from_watch_list,
 * and the reply's data field is read into a single boolean on RemoveFromWatchListResult.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

public final class RemoveFromWatchList
{
	public static final class RemoveFromWatchListRequest extends TypedApiRequest<RemoveFromWatchListResult>
	{
		private final long movieID;

		public RemoveFromWatchListRequest(long movieID)
		{
			this.movieID = movieID;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			return RemoveFromWatchListCommand.of(movieID);
		}

		@Override
		protected final Class<? extends RemoveFromWatchListResult> getResultClass()
		{
			return RemoveFromWatchListResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	@RequiredArgsConstructor(staticName = "of")
	public static final class RemoveFromWatchListCommand extends ApiCommand
	{
		/**
		 * Lombok's static factory of takes this final field as its only argument.
		 */
		@JsonProperty("movie_id")
		private final long movieID;

		@Override
		public final String getType()
		{
			return "remove_from_watch_list";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class RemoveFromWatchListResult extends CommandResult
	{
		@JsonProperty("data")
		private boolean data;

		@Override
		public String toString()
		{
			return "RemoveFromWatchList.Result(data=" + isData() + ")";
		}
	}
}
