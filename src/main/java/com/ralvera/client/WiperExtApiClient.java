/*
 * Calls the server's HTTP API without opening an XMPP link. The constructor builds a private
 * context around one ApiConnection and a throwaway user profile, and each public method builds a
 * protocol request and returns the connection's ListenableFuture. Registration confirmation is a
 * chain built with Guava's Futures.transformAsync: a login with the emailed code, then an optional
 * phone update, then a password change. Config adds the server URI and a secure flag to the shared
 * client config, and both values feed the HTTP backend and the profile.
 */
package com.ralvera.client;

import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.avatar.AvatarProvider;
import com.ralvera.client.avatar.AvatarProvidersStore;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.connection.AbstractServerInfo;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.AvatarConnection;
import com.ralvera.core.connection.EventBus;
import com.ralvera.core.connection.FileStorageConnection;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.connection.SimpleUserProfile;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperConnectionController;
import com.ralvera.core.connection.WiperServerInfo;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.wiper.ApiConnection;
import com.ralvera.core.connection.wiper.backend.apache.ApacheHttpClientBackend;
import com.ralvera.core.protocol.request.account.ChangePassword;
import com.ralvera.core.protocol.request.account.Login;
import com.ralvera.core.protocol.request.account.RequestInvite;
import com.ralvera.core.protocol.request.account.Update;
import com.ralvera.core.struct.TAuthData;
import com.ralvera.core.type.TAuthType;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.j256.ormlite.support.ConnectionSource;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client that can just execute some API methods without establishing additional connections (XMPP).
 */
public class WiperExtApiClient {

	private static final Logger log = LoggerFactory.getLogger(WiperExtApiClient.class);
	@Getter
	private final WiperClientContext context;
	@Getter
	private final Config config;
	private final AvatarProvidersStore avatarProvidersStore;

	/**
	 * The context must exist before AvatarProvidersStore is created, because the store receives
	 * it. The context is built directly from config, so it does not depend on this.config being
	 * assigned first.
	 */
	public WiperExtApiClient(Config config) {
		context = new Context(config);
		this.config = config;
		avatarProvidersStore = new AvatarProvidersStore(context);
	}

	// Registration

	public ListenableFuture<RequestInvite.Result> requestInvite(String email) {
		return requestInvite(email, null);
	}

	public ListenableFuture<RequestInvite.Result> requestInvite(String email, String phone) {
		// The locale supplier is queried on every call, so a changed locale takes effect on the
		// next request.
		return context.getWiperApiConnection().executeRequest(new RequestInvite.Request(email, phone, config.getLocaleSupplier().get()));
	}

	@Data
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	public static final class ConfirmRegistrationParameters {
		@NonNull private final String email;
		private final String phone;
		@NonNull private final String confirmCode;
		@NonNull private final String newPassword;

		public static Builder builder() {
			return new Builder();
		}

		@NoArgsConstructor(access = AccessLevel.PACKAGE)
		@Accessors(chain = true)
		public static class Builder {
			@Setter private String email;
			@Setter private String phone;
			@Setter private String confirmCode;
			@Setter private String newPassword;

			/**
			 * Checks happen here, not in the setters: a builder that is missing email, confirmCode
			 * or newPassword fails at build().
			 */
			public ConfirmRegistrationParameters build() {
				return new ConfirmRegistrationParameters(email, phone, confirmCode, newPassword);
			}

			public String toString() {
				return "WiperExtApiClient.ConfirmRegistrationParameters.Builder(email=" + this.email + ", phone=" + this.phone + ", confirmCode=" + this.confirmCode + ", newPassword=" + this.newPassword + ")";
			}

		}
	}

	/**
	 * Logs in using the confirmation code as a PIN. If a non-empty phone is given, the future is
	 * replaced by one that also updates the phone, so a failed login or a failed update fails the
	 * returned future.
	 */
	public ListenableFuture<Login.Result> confirmRegistration(ConfirmRegistrationParameters parameters) {
		ListenableFuture<Login.Result> loginResult = loginWithPin(parameters.email, parameters.confirmCode);

		if (StringUtils.isNotEmpty(parameters.phone)) {
			loginResult = Futures.transformAsync(loginResult, new ChangePhoneFunction(parameters.phone));
		}

		// The password change starts once the login and any phone update succeed, but its future
		// is not kept. The returned future completes with the login result, regardless of whether
		// the password change has finished or succeeded.
		Futures.transformAsync(loginResult, new ChangePasswordFunction(parameters.confirmCode, parameters.newPassword));

		return loginResult;
	}

	private class ChangePasswordFunction implements AsyncFunction<Login.Result, ChangePassword.Result> {
		private final String confirmCode;
		private final String newPassword;

		public ChangePasswordFunction(String confirmCode, String newPassword) {
			this.confirmCode = confirmCode;
			this.newPassword = newPassword;
		}

		@Override
		public ListenableFuture<ChangePassword.Result> apply(Login.Result input) {
			return context.getWiperApiConnection()
				.executeRequest(ChangePassword.Request.forConfirmationToken(confirmCode, newPassword));
		}
	}

	private static class IsPasswordChanged implements Function<ChangePassword.Result, Boolean> {
		@Override
		public Boolean apply(ChangePassword.Result input) {
			return input.isSuccess();
		}
	}

	private class ChangePhoneFunction implements AsyncFunction<Login.Result, Login.Result> {
		private final String newPhone;

		public ChangePhoneFunction(String newPhone) {
			this.newPhone = newPhone;
		}

		@Override
		public ListenableFuture<Login.Result> apply(final Login.Result loginResult) {
			TAccountFull account = loginResult.getAccount();

			ListenableFuture<Update.Result> result = context.getWiperApiConnection()
				.executeRequest(new Update.Request(account.getID(), Update.Phone.with(newPhone)));

			// Maps the update back to the original login result, which keeps the chain typed as
			// Login.Result. The update's own result is dropped, but a failed update still fails
			// this future.
			return Futures.transform(result, new Function<Update.Result, Login.Result>() {
				@Override
				public Login.Result apply(Update.Result input) {
					return loginResult;
				}
			});
		}
	}

	private ListenableFuture<Login.Result> loginWithPin(String email, String confirmCode) {
		return login(new Login.Request(TAuthType.confirmToken, TAuthData.forEmailAndPin(email, confirmCode)));
	}

	/**
	 * Sets the new password on the request, then passes it to login, which adds the locale before
	 * sending.
	 */
	public ListenableFuture<Login.Result> loginWithFacebookToken(String token, String newPassword) {
		Login.Request loginRequest = new Login.Request(TAuthType.facebook, TAuthData.forFacebookToken(token));
		loginRequest.setNewPassword(newPassword);
		return login(loginRequest);
	}

	private ListenableFuture<Login.Result> login(final Login.Request loginRequest) {
		// ObjectUtils.toString with a null default sends a null locale, not the text "null", when
		// the supplier returns null. Every login path goes through here, so the locale is set just
		// before each login is sent.
		loginRequest.setLocale(ObjectUtils.toString(config.getLocaleSupplier().get(), null));
		return context.getWiperApiConnection().executeRequest(loginRequest);
	}

	/**
	 * Try to get avatar provider for passed type and size.
	 */
	public AvatarProvider getAvatarProvider(UAvatarEntityType avatarType, UAvatarSize size) {
		return avatarProvidersStore.getAvatarProvider(avatarType, size);
	}

	/**
	 * A minimal context for API-only use. One ApiConnection object serves as the API, avatar and
	 * file-storage connection, and the cache, connection controller, XMPP connection, server time
	 * supplier, sync manager and event bus getters all return null.
	 */
	private static class Context extends AbstractWiperClientContext {

		private final UserProfile userProfile;
		private final WiperServerInfo serverInfo;
		private final ApiConnection apiConnection;
		private final Config config;

		public Context(Config config) {
			// Builds the profile from the server URI and the secure flag first, because the
			// private constructor needs it as an argument.
			this(FakeUserProfile.create(config), config);
		}

		private Context(UserProfile userProfile, Config config) {
			super(config.getCallbackThread(), config.getCacheImplementation(), config.getConverter(), config.isDebug());
			this.userProfile = userProfile;
			// The server info is built from the configured URI with null as its second argument.
			// The ApiConnection is created from it on the next line, so this assignment must come
			// first.
			this.serverInfo = new WiperServerInfo(config.getServerUri(), null);
			// The secure flag goes to the HTTP backend here, and through FakeUserProfile it also
			// becomes the profile's validCertsRequired.
			this.apiConnection = new ApiConnection(serverInfo, new ApacheHttpClientBackend(config.getUserAgent(), config.isSecure()));
			this.config = config;
		}

		@Override
		public Executor getCallbackExecutor() {
			return config.getCallbackExecutor();
		}

		@Override
		public Cache getCache() {
			return null;
		}

		@Override
		public boolean isMobile() {
			return config.isMobile();
		}

		@Override
		public WiperConnectionController getConnectionController() {
			return null;
		}

		@Override
		public WiperApiConnection getWiperApiConnection() {
			return apiConnection;
		}

		@Override
		public AvatarConnection getAvatarConnection() {
			return apiConnection;
		}

		@Override
		public FileStorageConnection getFileStorageConnection() {
			return apiConnection;
		}

		@Override
		public XmppConnection getXmppConnection() {
			return null;
		}

		@Override
		public ServerTimeSupplier getServerTimeSupplier() {
			return null;
		}

		@Override
		public AbstractServerInfo getServerInfo() {
			return serverInfo;
		}

		@Override
		public AdapterSyncManager getSyncManager() {
			return null;
		}

		@Override
		public EventBus getEventBus() {
			return null;
		}

		@Override
		public Optional<Long> getMaxAttachmentSizeMB() {
			// Reads from the API connection's own server info on every call, not from the
			// serverInfo field.
			return apiConnection.getServerInfo().getMaxAttachmentSizeMb();
		}

		@Override
		public Supplier<ConnectionSource> getDBConnectionSupplier() {
			return config.getDBConnectionSupplier();
		}

		@Override
		public Supplier<Optional<String>> getIsoCodeSupplier() {
			return config.getIsoCodeSupplier();
		}

		@Override
		public UserProfile getUserProfile() {
			return userProfile;
		}
	}

	/**
	 * Copies all twelve values of a base config through the superclass constructor, in that
	 * constructor's parameter order. It then adds the server URI and the secure flag, which
	 * Context and FakeUserProfile use.
	 */
	public static class Config extends WiperClientConfig {
		@Getter
		private final URI serverUri;
		@Getter
		private final boolean secure;

		public Config(WiperClientConfig wiperClientConfig, URI serverUri, boolean secure) {
			super(
				wiperClientConfig.isDebug(),
				wiperClientConfig.isMobile(),
				wiperClientConfig.getUserAgent(),
				wiperClientConfig.getCacheImplementation(),
				wiperClientConfig.getConverter(),
				wiperClientConfig.getCallbackExecutor(),
				wiperClientConfig.getCallbackThread(),
				wiperClientConfig.getTokenController(),
				wiperClientConfig.getAddressBookImpl(),
				wiperClientConfig.getLocaleSupplier(),
				wiperClientConfig.getDBConnectionSupplier(),
				wiperClientConfig.getIsoCodeSupplier()
			);
			this.serverUri = serverUri;
			this.secure = secure;
		}
	}

	/**
	 * A profile for use without a signed-in user. It carries the server URI and the certificate
	 * flag, passes null and two empty strings as its first three values, and ends with two freshly
	 * generated random UUID strings, so each instance gets its own pair.
	 */
	public static class FakeUserProfile extends SimpleUserProfile {

		public static UserProfile create(Config config) {
			return create(config.getServerUri(), config.isSecure());
		}

		public static UserProfile create(URI serverUri, boolean validCertsRequired) {
			return new FakeUserProfile(serverUri, validCertsRequired);
		}

		private FakeUserProfile(URI serverUri, boolean validCertsRequired) {
			super(null, "", "",
				serverUri, validCertsRequired,
				UUID.randomUUID().toString(),
				UUID.randomUUID().toString()
			);
		}

	}
}
