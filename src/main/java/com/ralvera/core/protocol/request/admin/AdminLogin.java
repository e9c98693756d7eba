/*
 * Builds the admin controller's login request from a login and a password. The Request creates its
 * LoginCommand once, in its constructor, and returns that same instance from getCommand. It also
 * overrides needsAuth to return false.
 */
package com.ralvera.core.protocol.request.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import org.apache.commons.lang3.Validate;

public class AdminLogin {

	private static class LoginCommand extends AbstractCommand {

		@JsonProperty("login")
		private final String login;

		@JsonProperty("password")
		private final String password;

		public LoginCommand(String login, String password) {
			// Validate.notBlank throws NullPointerException for null and IllegalArgumentException
			// for empty or whitespace-only values, so a bad credential fails when the Request is
			// constructed, not when it is sent.
			this.login = Validate.notBlank(login);
			this.password = Validate.notBlank(password);
		}

		@Override
		public String getType() {
			return "login";
		}

	}

	public static class Request extends SingleCommandRequest<CommandResult> {

		private final LoginCommand loginCommand;

		public Request(String login, String password) {
			this.loginCommand = new LoginCommand(login, password);
		}

		@Override
		protected AbstractCommand getCommand() {
			return loginCommand;
		}

		@Override
		protected Class<? extends CommandResult> getResultClass() {
			return CommandResult.class;
		}

		@Override
		public boolean needsAuth() {
			return false;
		}

		@Override
		public WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.admin;
		}
	}

}
