/*
 * Builds the chat_history controller's select_recent request, a paged listing of recent chats.
 * Callers set the start position and the count on the Command reached through the Request's
 * getter. The reply's data list is read as TRecentChat entries, together with the end_of_list
 * flag.
 */
package com.ralvera.core.protocol.request.chathistory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TRecentChat;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class SelectRecentChats {

	/**
	 * NON_NULL drops fields left null, which is why the paging values are Integer rather than int:
	 * a Request with nothing set sends neither start_position nor count.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@EqualsAndHashCode(callSuper = true)
	@ToString
	public static class Command extends AbstractCommand {
		@Getter
		@Setter
		@JsonProperty("start_position")
		private Integer startPosition;

		@Getter
		@Setter
		@JsonProperty("count")
		private Integer resultsCount;

		@Override
		public String getType() {
			return "select_recent";
		}
	}

	@EqualsAndHashCode(callSuper = true)
	@ToString
	public static class Result extends CommandResult {
		@Getter
		@Setter
		@JsonProperty("data")
		private List<TRecentChat> chats;

		@Getter
		@Setter
		@JsonProperty("end_of_list")
		private boolean endOfList;
	}

	public static class Request extends SingleCommandRequest<Result> {

		@Getter
		private final Command command = new Command();

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.chat_history;
		}

		@Override
		protected Class<? extends Result> getResultClass() {
			return Result.class;
		}
	}
}
