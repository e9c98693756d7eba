/*
 * Wraps an add-to-watch-list call on the movie controller. The request holds a movie id, builds a
 * command that serializes it as movie_id with type add_to_watch_list, and names the result class
 * the reply is read into. The result carries a single boolean from the reply's data field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class AddToWatchList
{
	public static final class AddToWatchListRequest extends TypedApiRequest<AddToWatchListResult>
	{
		private final long movieID;

		public AddToWatchListRequest(long movieID)
		{
			this.movieID = movieID;
		}

		@Override
		protected final ApiCommand getCommand()
		{
			// A fresh command is built from the stored id on each call; the id is never checked,
			// so zero or negative values are sent as they are.
			return AddToWatchListCommand.of(movieID);
		}

		@Override
		protected final Class<? extends AddToWatchListResult> getResultClass()
		{
			return AddToWatchListResult.class;
		}

		@Override
		public final WiperApiConnection.Controller getController()
		{
			return WiperApiConnection.Controller.movie;
		}
	}


	public static final class AddToWatchListCommand extends ApiCommand
	{
		@JsonProperty("movie_id")
		private final long movieID;


		private AddToWatchListCommand(long movieID)
		{
			this.movieID = movieID;
		}

		public static AddToWatchListCommand of(long movieID)
		{
			return new AddToWatchListCommand(movieID);
		}

		@Override
		public final String getType()
		{
			return "add_to_watch_list";
		}
	}


	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class AddToWatchListResult extends CommandResult
	{
		@JsonProperty("data")
		private boolean data;

		@Override
		public String toString()
		{
			return "AddToWatchList.Result(data=" + isData() + ")";
		}
	}
}
