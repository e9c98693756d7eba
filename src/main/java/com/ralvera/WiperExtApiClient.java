/*
 * Gives a WiperClientApi for a server chosen by URI. ClientWrapper builds connection settings from
 * the URI, plus one WiperApiConnectionImpl over ServerUrls that serves as API connection, avatar
 * repository and file API. Its client store, connection control, XMPP handler, server clock, sync
 * manager, event registry and event poster getters return null. ClientConfig adds the URI to a
 * copied WiperClientConfig, and SignUpParameters is a Lombok value class with a builder.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Optional;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperExtApiClient {
    private static final Logger LOG = LoggerFactory.getLogger(WiperExtApiClient.class);

    /** Provides component implementation with runtime-specified settings */
	static final class ClientWrapper extends AbstractCoreComponents {
		private final ConnectionSettings settings;
		private final ServerUrls serverUrls;
        private final WiperApiConnectionImpl apiConnection;
        private final ClientConfig clientConfig;

		public ClientWrapper(ClientConfig config) {
			// Settings come from the URI and the secure flag alone; ClientConfig always sets
			// secure to true.
			this(UriConnection.create(config.uri, config.secure), config);
		}

		private ClientWrapper(ConnectionSettings settings, ClientConfig clientConfig) {
            super(clientConfig.callbackThread, clientConfig.getCacheImplementation(), clientConfig.getConnectivityMonitor(), clientConfig.debug, clientConfig.getCallbackConfig());

            this.settings = settings;
			this.serverUrls = new ServerUrls(clientConfig.uri);

            // The connection is built over ServerUrls from the same URI, with an HTTP client using
            // the configured user agent.
            this.apiConnection = new WiperApiConnectionImpl(serverUrls, new WiperHttpClient2(clientConfig.userAgent));

            this.clientConfig = clientConfig;
		}

        @Override public final ClientStore getClientStore() {
            return null;
        }

        @Override public final ConnectionSettings getConnectionSettings() {
			return settings;
		}

		@Override public final Executor getCallbackExecutor() {
			// Returns config.callbackExecutor directly, while the base class is given
			// callbackThread.
			return clientConfig.callbackExecutor;
		}

		@Override public final boolean isMobile() {
			return clientConfig.mobile;
		}

		@Override public final ConnectionControl getConnectionControl() {
            return null;
		}

		@Override public final WiperApiConnection getWiperApiConnection() {
            return apiConnection;
		}

		@Override public final AvatarRepository getAvatarRepository() {
            return apiConnection;
		}

		@Override public final FileApi getFileApi() {
            return apiConnection;
		}

		@Override public final XmppConnectionHandler getXmppConnectionHandler() {
            return null;
		}

		@Override public final ServerClock getServerClock() {
            return null;
		}

		@Override public final ServerInfo getServerInfo() {
			// Read through serverInfoHolder on each call, so it reflects whatever the connection
			// holds at the time.
			return apiConnection.serverInfoHolder.delegate.get();
		}

		@Override public final SyncManager getSyncManager() {
            return null;
		}

		@Override public final EventListenerRegistry getEventListenerRegistry() {
            return null;
		}

		@Override public final EventPoster getEventPoster() {
            return null;
		}

		@Override public final Optional<Long> getMaxAttachmentSizeMb() {
			return apiConnection.serverInfoHolder.delegate.get().getMaxAttachmentSizeMb();
		}

		@Override public final Supplier<Optional<String>> getLocaleSupplier() {
			return clientConfig.isoCodeSupplier;
		}
	}

	/** Simple {@link ConnectionSettings} implementation for arbitrary Wiper server URI */
	public static final class UriConnection extends SimpleConnectionSettings {
		private UriConnection(URI uri, boolean secure) {
			// Every instance gets two freshly generated random UUID strings, so two settings for
			// the same URI differ in those values.
			super("", "", uri, secure, UUID.randomUUID().toString(), UUID.randomUUID().toString());
		}

		public static ConnectionSettings create(URI uri, boolean secure) {
			return new UriConnection(uri, secure);
		}
	}

	/** Client config extended with the server URI */
	public static final class ClientConfig extends WiperClientConfig {
		public final URI uri;
		final boolean secure;

		public ClientConfig(WiperClientConfig cfg, URI server) {
            // Values are copied through cfg's getters, so a null connectivity monitor or
            // attachment resolver arrives here already replaced by its default; callbackConfig is
            // not passed and stays absent.
            super(cfg.debug, cfg.mobile, cfg.userAgent, cfg.getCacheImplementation(), cfg.callbackExecutor, cfg.callbackThread, cfg.tokenController, cfg.addressBookImpl, cfg.getConnectivityMonitor(), cfg.localeSupplier, cfg.isoCodeSupplier, cfg.getAttachmentFileResolver());
			this.uri = server;
			// Set regardless of any setting, so every ClientConfig is secure.
			this.secure = true;
		}
	}

	@ToString @EqualsAndHashCode
	@AllArgsConstructor
	@lombok.Builder(builderClassName = "Builder")
	public static final class SignUpParameters {
		public final @NonNull String username;
		public final @NonNull String password;
		public final String email;
		public final String phone;
	}

	public final WiperClientApi api;

    private final AvatarFetcherPool avatarFetchers;
    public final ClientConfig config;

	public WiperExtApiClient(ClientConfig config) {
		this.api = new ClientWrapper(config);

        // Built after api is assigned, because the pool takes the wrapper.
        this.avatarFetchers = new AvatarFetcherPool(api);
        this.config = config;
	}
}
