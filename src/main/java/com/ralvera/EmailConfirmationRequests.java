/*
 * Builds a request_email_confirmation call on the account controller. The request creates one
 * RequestEmailConfirmationCommand in its constructor and returns that same instance from every
 * getCommand call. The answer is read as a bare CommandResult.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

public final class EmailConfirmationRequests {

	public static final class RequestEmailConfirmationCommand extends ApiCommand {
		@JsonProperty
		private final String email; // TODO: Check e-mail?

		public RequestEmailConfirmationCommand(String email) {
			// The address is stored exactly as passed and sent under the JSON name email.
			this.email = email;
		}

		@Override
		public final String getType() {
			return "request_email_confirmation";
		}
	}

	public static final class RequestEmailConfirmationRequest extends TypedApiRequest<CommandResult> {
		private final RequestEmailConfirmationCommand command;

		public RequestEmailConfirmationRequest(String email) {
			this.command = new RequestEmailConfirmationCommand(email);
		}
		@Override
		protected final ApiCommand getCommand() {
			return command;
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		@Override
		protected final Class<? extends CommandResult> getResultClass() {
			return CommandResult.class;
		}
	}
}
