/*
 * Builds the logout call on the account controller. getCommand creates a new LogoutCommand on
 * every call, the answer is read as a bare CommandResult, and the request does not ask for
 * authentication.
 */
package com.ralvera;

import com.ralvera.core.connection.WiperApiConnection;

public final class LogoutRequests {

	public static final class LogoutRequest extends TypedApiRequest<CommandResult> {
		@Override
		protected final ApiCommand getCommand() {
			return new LogoutCommand();
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		@Override
		protected final Class<? extends CommandResult> getResultClass() {
			return CommandResult.class;
		}

		@Override
		public final boolean needsAuth() {
			return false;
		}
	}


	static final class LogoutCommand extends ApiCommand {
		private LogoutCommand() {
		}

		@Override
		public final String getType() {
			return "logout";
		}
	}
}
