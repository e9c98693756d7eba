/*
 * Builds the account controller's set_options request. The static factory to() wraps a TOptions in
 * a Request, and its getCommand wraps the same options in a Command serialized under the key
 * options. The reply is read as a plain CommandResult.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TOptions;
import com.ralvera.utils.CodeStyle;

public final class SetOptions {

	/**
	 * Private, so the outer class cannot be instantiated and only groups the nested types and the
	 * factory.
	 */
	private SetOptions() {
		CodeStyle.noop();
	}

	public static Request to(TOptions options) {
		return new Request(options);
	}

	public static class Command extends AbstractCommand {
		@JsonProperty("options")
		private final TOptions options;

		@Override
		public String getType() {
			return "set_options";
		}

		public Command(TOptions options) {
			this.options = options;
		}

	}

	public static class Request extends SingleCommandRequest<CommandResult> {
		private final TOptions options;

		@Override
		protected Class<CommandResult> getResultClass() {
			return CommandResult.class;
		}

		@Override
		protected AbstractCommand getCommand() {
			return new Command(options);
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		public Request(TOptions options) {
			this.options = options;
		}

	}

}
