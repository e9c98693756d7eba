/*
 * Builds the chat_history controller's select request, which selects chat messages by partner_id,
 * an anchor, and counts of older and newer entries. Callers fill the Command through the Request's
 * getter and the Command's setters. The reply carries the message list plus anchor, newer and
 * older ids, and Result implements AbstractFetchable.BorderedResult.
 */
package com.ralvera.core.protocol.request.chathistory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TChatMessage;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Anchor;

public class SelectChatHistory {

	@EqualsAndHashCode(callSuper = true)
	@ToString
	public static class Command extends AbstractCommand {
		@Getter
		@Setter
		@JsonProperty("partner_id")
		private AccountId partnerID;

		@Getter
		@Setter
		@JsonProperty("anchor")
		private FlakeId anchor;

		@Getter
		@Setter
		@JsonProperty("count_older")
		private int olderCount;

		@Getter
		@Setter
		@JsonProperty("count_newer")
		private int newerCount;

		@Override
		public String getType() {
			return "select";
		}
	}

	@EqualsAndHashCode(callSuper = true)
	@ToString
	public static class Result extends CommandResult implements AbstractFetchable.BorderedResult {
		@Getter
		@Setter
		@JsonProperty("data")
		private List<TChatMessage> messages;

		@Getter
		@Setter
		@JsonProperty("anchor_id")
		private Anchor anchor;

		@Getter
		@Setter
		@JsonProperty("newer_id")
		private FlakeId newerID;

		@Getter
		@Setter
		@JsonProperty("older_id")
		private FlakeId olderID;
	}

	public static class Request extends SingleCommandRequest<Result> {

		/**
		 * Each Request holds one Command, and the Lombok getter returns it typed as Command.
		 * Callers set partnerID, anchor, olderCount and newerCount on it before the request is
		 * sent.
		 */
		@Getter
		private final Command command = new Command();

		@Override
		protected Class<? extends Result> getResultClass() {
			return Result.class;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.chat_history;
		}
	}
}
