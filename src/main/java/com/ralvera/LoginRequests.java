/*
 * Models the login call on the account controller. LoginRequest owns a single LoginCommand built
 * from the auth type and auth data. Every getter and setter on the request reads or writes that
 * command, so values set on the request end up in the serialized command. The request returns
 * false from needsAuth, and its answer is parsed as LoginResult, which get_current_account also
 * uses.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.core.type.TAuthType;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.List;

public final class LoginRequests {


	public static final class LoginRequest extends TypedApiRequest<LoginResult> {
		/**
		 * Created once in the constructor. Every delegating accessor below acts on this one
		 * instance, and getCommand returns it by reference, so later setter calls also show in an
		 * object already returned.
		 */
		protected LoginCommand command;

		public LoginRequest(final TAuthType authType, final AuthData authData) {
			this.command = new LoginCommand(authType, authData);
		}

		public final AuthData getAuthData() {
			return command.getAuthData();
		}

		public final TAuthType getAuthType() {
			return command.getAuthType();
		}

		public final String getClientVersion() {
			return command.getClientVersion();
		}

		@Override
		protected final LoginCommand getCommand() {
			return command;
		}

		@Override
		public final WiperApiConnection.Controller getController() {
			return WiperApiConnection.Controller.account;
		}

		public final String getGcmRegistrationID() {
			return command.getGcmRegistrationID();
		}

		@Override
		public final String getID() {
			return command.getID();
		}

		public final String getLocale() {
			return command.getLocale();
		}

		public final String getNewPassword() {
			return command.getNewPassword();
		}

		@Override
		protected final Class<? extends LoginResult> getResultClass() {
			return LoginResult.class;
		}

		/**
		 * This method is not an override; it forwards to the command, so it always returns
		 * "login".
		 */
		public final String getType() {
			return command.getType();
		}

		public final String getUsername() {
			return command.getUsername();
		}

		public final boolean isRememberMe() {
			return command.isRememberMe();
		}

		@Override
		public final boolean needsAuth() {
			return false;
		}

		public final void setClientVersion(final String clientVersion) {
			command.setClientVersion(clientVersion);
		}

		public final void setGcmRegistrationID(final String gcmRegistrationID) {
			command.setGcmRegistrationID(gcmRegistrationID);
		}

		public final void setID(final String iD) {
			command.setID(iD);
		}

		public final void setLocale(final String locale) {
			command.setLocale(locale);
		}

		public final void setNewPassword(final String newPassword) {
			command.setNewPassword(newPassword);
		}

		public final void setRememberMe(final boolean rememberMe) {
			command.setRememberMe(rememberMe);
		}

		public final void setUsername(final String username) {
			command.setUsername(username);
		}
	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static final class LoginCommand extends ApiCommand {
		@JsonProperty("auth_type")
		private final TAuthType authType;
		@JsonProperty("auth_data")
		private final AuthData authData;
		@JsonProperty("remember_me")
		private boolean rememberMe;  // TODO: Why there are no builders?
		@JsonProperty("client_version")
		private String clientVersion;
		@JsonProperty("gcm_registration_id")
		private String gcmRegistrationID;
		@JsonProperty("locale")
		private String locale;
		@JsonProperty("username")
		private String username;
		@JsonProperty("new_password")
		private String newPassword;

		/**
		 * Only auth type and auth data are fixed at construction. The other fields start null or
		 * false and are filled through the setters.
		 */
		public LoginCommand(final TAuthType authType, final AuthData authData) {
			this.authType = authType;
			this.authData = authData;
		}

		@Override
		public final String getType() {
			return "login";
		}

		/**
		 * Written by hand because the field order of this text is fixed here; note that
		 * newPassword is masked in it.
		 */
		@Override
		public final String toString() {
			// Example: a newPassword of "abc" prints as newPassword=****, while an unset one
			// prints newPassword=null. The other fields, including authData, are printed through
			// their own toString.
			return "Login.Command(authType=" + getAuthType() + ", authData=" + getAuthData() + ", rememberMe="
					+ isRememberMe() + ", clientVersion=" + getClientVersion() + ", gcmRegistrationID="
					+ getGcmRegistrationID() + ", locale=" + getLocale() + ", username=" + getUsername()
					+ ", newPassword=" + (getNewPassword() == null ? null : "****") + ")";
		}
	}

	/**
	 * Represents the answer to login and get_current_account commands.
     */
	@Getter
	@EqualsAndHashCode(callSuper = true)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LoginResult extends CommandResult {

		/**
		 * Because of ignoreUnknown on the class, extra fields in the answer are skipped instead of
		 * failing the read. Options and organization are declared not required, so they may stay
		 * null when the server omits them.
		 */
		@JsonProperty(required = false, value = "options")
		private List<TFullOption> options;
		@JsonProperty("config")
		private ServerConfig serverConfig;
		@JsonProperty("account")
		private UserAccount account;
		@JsonProperty(required = false, value = "organization")
		private FullOrganization organization;

		// Path of the URL previously requested by the user, if the server passes one
		@JsonProperty(required = false, value = "requestedURL")
		private String previouslyRequestedURLPath;

		@Override
		public String toString() {
			return "Login.Result(super=" + super.toString() + ", options=" + getOptions() + ", serverConfig="
					+ getServerConfig() + ", account=" + getAccount() + ", organization=" + getOrganization()
					+ ", previouslyRequestedURLPath=" + getPreviouslyRequestedURLPath() + ")";
		}
	}
}
