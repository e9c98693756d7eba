/*
 * Builds the admin controller's logout request, whose command has no fields of its own and carries
 * only the type logout; the reply is read as a plain CommandResult.
 */
package com.ralvera.core.protocol.request.admin;

import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

public class AdminLogout {

	private static class Command extends AbstractCommand {

		@Override
		public String getType() {
			return "logout";
		}

	}

	public static class Request extends SingleCommandRequest<CommandResult> {

		@Override
		protected AbstractCommand getCommand() {
			// Each call returns a fresh, fieldless Command, so nothing is shared between calls.
			return new Command();
		}

		@Override
		protected Class<? extends CommandResult> getResultClass() {
			return CommandResult.class;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.admin;
		}
	}

}
