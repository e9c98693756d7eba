/*
 * Assembles one client session from a WiperClientApi. The constructor creates the services in
 * dependency order, handing each the shared account cache, UserAccountHolder, presences and
 * ContactsManager built before it, and then subscribes an AccountRemovedHandler. The movie facade,
 * avatar album, avatar storage and chat history come from memoizing suppliers and are built on
 * first use. connect and disconnect run on the disk executor and return Void futures. logout
 * clears the token sync and the api before disconnecting, and refresh unregisters the push token
 * before logging out. ClientImpl supplies the api from a config, with one ConnectionManager behind
 * most of its components.
 */
package com.ralvera;

import com.ralvera.client.push.TokenSyncAdapter;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperClient2 {
    private static final Logger LOG = LoggerFactory.getLogger(WiperClient2.class);

	/**
	 * Static accessors that each read one component from a client, e.g. for Guava transforms;
	 * CURRENT_USER goes through getSession rather than a field.
	 */
	public static final Function<WiperClient2,WiperClientApi> CLIENT_API = new ClientAccessor();
	public static final Function<WiperClient2,ChatManager> CHAT_MANAGER = new SessionAccessor();

	public static final Function<WiperClient2,ContactsRepository> CONTACTS_REPOSITORY = new ContactAccessor();

	public static final Function<WiperClient2,AccountStore2> ACCOUNT_STORE = new SyncAccessor();

	public static final Function<WiperClient2,CurrentUser> CURRENT_USER = new ServiceAccessor();

	private final Supplier<MovieManager> movieManagerSupplier = Suppliers.memoize(new FacadeFactory());
	/**
	 * Each CurrentUser it builds is handed avatarAlbumSupplier itself, so every one shares the
	 * single memoized album.
	 */
	private final Supplier <CurrentUser> currentUserSupplier = new WeakCachingSupplier<CurrentUser>(new SessionSupplier());
	private final Supplier<CurrentUserAvatarAlbum> avatarAlbumSupplier = Suppliers.memoize(new FacadeSupplier());

	public final WiperClientApi api;
	public final ServiceFactory serviceFactory;
	public final AttachmentsManager attachments;
	public final AvatarFetcherPool avatarFetchers;

	public final Optional<ContactResolver> contactResolver;
	public final AccountManager2 accountManager;
	public final PresenceManager presenceManager;
	public final ContactsManager contactsManager;
	public final PlaylistService playlistService;
	public final ChatManager chatManager;
	public final ContactsRepository contactsRepository;
	public final AccountStore2 accountStore;
	private final TokenSyncAdapter tokenSync;
	public final SessionTransitionListener sessionListener;

	public interface Listener {
		void onEvent();
	}

	private final class SessionSupplier implements Supplier<CurrentUser> {
		@Override public final CurrentUser get() {
			return new CurrentUserImpl(WiperClient2.this, avatarAlbumSupplier);
		}
	}

	private final class FacadeSupplier implements Supplier<CurrentUserAvatarAlbum> {
		@Override public final CurrentUserAvatarAlbum get() {
			final UserAccountHolder accountHolder = accountManager.accountHolder;
			// checkNotNull rejects a missing organization; Guava's memoize stores only a
			// successful result, so a failed get is retried on the next call.
			final AccountId accID = Preconditions.checkNotNull(accountHolder.getOrganization());
			// A null avatar id becomes Optional.absent().
			final Optional<FlakeId> idOpt = Optional.fromNullable(accountHolder.account.getAvatarID());
			final WiperApiConnection cn = Preconditions.checkNotNull(api.getWiperApiConnection());

			// getStore gives the same memoized AvatarStorage that loadAvatarAlbum uses.
			return new CurrentUserAvatarAlbum(cn, getStore(), accID, idOpt);
		}

	}

	private final class FacadeFactory implements Supplier<MovieManager> {
		@Override public final MovieManager get() {
			return new MovieManager(api, serviceFactory);
		}
	}

	private  final class CacheSupplier implements Supplier<AvatarStorage> {
		@Override public final AvatarStorage get() {
			return new AvatarStorage(api.getClientStore());
		}
	}

	private  final class CacheEntrySupplier implements Supplier<ChatHistory> {
		@Override public final ChatHistory get() {
			return new ChatHistory(api.getClientStore());
		}
	}

	public ListenableFuture<Void> cleanupStoreDirectories() {
		// WiperClientStarter returns this future as its start step.
		return api.getClientStore().cleanupDirectories();
	}

	public ListenableFuture<Void> logout(boolean forever) {
		// Token sync and the api are cleared synchronously, before the disconnect future exists,
		// so they end up cleared even if disconnecting later fails.
		tokenSync.clear();
		api.clear();
		final ListenableFuture<Void> disconnectResult = disconnect();

		// With forever, the result is built by Futures.combine from both the disconnect and the
		// persisting of the whole client store; either way, the value is mapped to nullVoid.
		if(forever) {
			return Futures.transform(
				Futures.combine(ImmutableList.of(disconnectResult, api.getClientStore().persistAll())),
				Functions.constant(GeneralUtils.nullVoid)
			);
		}

		// Without forever, only the disconnect is awaited.
		return Futures.transform(disconnectResult, Functions.constant(GeneralUtils.nullVoid));
	}

    public WiperClient2(WiperClientApi clientApi, WiperClientConfig clientConfig) {
        this.api = Preconditions.checkNotNull(clientApi);

        this.serviceFactory = new ServiceFactory(api);
        this.attachments = new AttachmentsManager(clientApi, clientConfig.getAttachmentFileResolver());
        this.avatarFetchers = new AvatarFetcherPool(clientApi);

        this.contactResolver = Optional.fromNullable(clientConfig.addressBookImpl);

        // Built first, because its accountHolder and accountCache are passed to most of the
        // services below.
        this.accountManager = new AccountManager2(api, contactResolver);
        final UserAccountHolder accountHolder = this.accountManager.accountHolder;

        this.presenceManager = new PresenceManager(api, accountHolder);

        // Needs presenceManager.presences, so presenceManager has to be created before it.
        this.contactsManager = new ContactsManager(api, accountManager.accountCache, presenceManager.presences);

        this.playlistService = new PlaylistService(api, accountHolder);

        // chatHistorySupplier is declared below the constructor, but as an instance field
        // initializer it is already set when this line runs.
        this.chatManager = new ChatManager(api, contactsManager, accountManager.accountCache, attachments, playlistService, accountHolder, chatHistorySupplier);

        // Comes after contactsManager, presenceManager and chatManager, all of which it takes.
        this.contactsRepository = new ContactsRepository(api, contactsManager, accountManager.accountCache, presenceManager.presences, chatManager, contactResolver);

        this.accountStore = new AccountStore2(api, accountManager, attachments, playlistService, accountHolder);

        this.tokenSync = new TokenSyncAdapter(api, clientConfig.tokenController);

        this.sessionListener = new SessionTransitionListener(api.getConnectionControl().getSessionFsm());

        // Gets this whole client, not just the api, and is subscribed after every service field
        // above is assigned.
        api.getEventListenerRegistry().subscribe(new AccountRemovedHandler(this));

        LOG.error("Wiper client created with account: {}", clientApi.getConnectionSettings().getUserName());
	}

	/**
	 * Memoized, so FacadeSupplier and loadAvatarAlbum share one AvatarStorage on the client store.
	 */
	private final Supplier<AvatarStorage> avatarStorageSupplier = Suppliers.memoize(new CacheSupplier());

	public final Supplier<ChatHistory> chatHistorySupplier = Suppliers.memoize(new CacheEntrySupplier());

	private AvatarStorage getStore() {
		return avatarStorageSupplier.get();
	}

	private static final class ClientAccessor implements Function<WiperClient2, WiperClientApi> {
		@Override public final WiperClientApi apply(WiperClient2 peer) {
			return peer.api;
		}
	}

	private static final class SessionAccessor implements Function<WiperClient2, ChatManager> {
		@Override public final ChatManager apply(WiperClient2 peer) {
			return peer.chatManager;
		}
	}

	private static final class ContactAccessor implements Function<WiperClient2, ContactsRepository> {
		@Override public final ContactsRepository apply(WiperClient2 peer) {
			return peer.contactsRepository;
		}
	}

	private static final class SyncAccessor implements Function<WiperClient2, AccountStore2> {
		@Override public final AccountStore2 apply(WiperClient2 peer) {
			return peer.accountStore;
		}
	}

	private static final class ServiceAccessor implements Function<WiperClient2, CurrentUser> {
		@Override public final CurrentUser apply(WiperClient2 client) {
			return client.getSession();
		}
	}

	public final void removeListener(Listener listener) {
		sessionListener.logoutListeners.remove(listener);
	}

	public ListenableFuture<Void> connect() {
		LOG.error("Wiper client with account {} started connecting...", api.getConnectionSettings().getUserName());

		// Runs the connect on the disk executor instead of the caller's thread; completes when
		// the connection's own future does, its value dropped as Void.
		return Futures.toVoid(Futures.dereference(api.getDiskExecutor().submit(new ValueSupplier<ListenableFuture<Void>>() {
			@Override public final ListenableFuture<Void> compute() {
				return api.getConnectionControl().connectSession();
			}
		})));
	}

	public ListenableFuture<Void> disconnect() {
		// Same pattern as connect: ConnectionControl.disconnect is called on the disk executor,
		// and its own future is flattened to Void.
		return Futures.toVoid(Futures.dereference(api.getDiskExecutor().submit(new ValueSupplier<ListenableFuture<Void>>() {
			@Override public final ListenableFuture<Void> compute() {
				return api.getConnectionControl().disconnect();
			}
		})));
	}

	public MovieManager getFacade() {
		// The MovieManager is built on the first call, and the same one is returned afterwards.
		return movieManagerSupplier.get();
	}

	public final boolean isAuthenticated() {
		// Reflects the connection control's session state at call time, not a stored flag.
		return api.getConnectionControl().isSessionActive();
	}

	/**
	 * The session's account is gone (removed on the server): the push token is unregistered, then
	 * the connection logs out, whatever the unregistration gave.
	 */
	public final ListenableFuture<Void> refresh() {
		final ListenableFuture<Boolean> unregistered = tokenSync.unregisterToken();
		// Any Throwable from unregisterToken is caught and replaced by FALSE on the completing
		// thread; the Boolean that reaches apply is not read.
		return Futures.chain(com.google.common.util.concurrent.Futures.catching(unregistered, Throwable.class, Functions.constant(Boolean.FALSE), com.google.common.util.concurrent.MoreExecutors.directExecutor()), new AsyncFunction<Boolean, Void>() {
			@Override public final ListenableFuture<Void> apply(Boolean value) {
				return api.getConnectionControl().logout();
			}
		});
	}

	public final ObservableValue2<ImmutableList<FlakeId>> loadAvatarAlbum(AccountId accountId, Optional<FlakeId> avatarId) {
		return AvatarAlbumLoader.loadAlbum(api.getWiperApiConnection(), getStore(), accountId, avatarId);
	}

	public final CurrentUser getSession() {
		return currentUserSupplier.get();
	}

	/** Simple configurable implementation of API */
	public static final class ClientImpl extends AbstractCoreComponents {
		private final ConnectionSettings settings;
		private final Executor callbackExecutor;
		private final boolean mobile;

		private final ConnectionManager connectionManager;
		private final Supplier<Optional<String>> localeSupplier;

		public ClientImpl(ConnectionSettings settings, WiperClientConfig config) {
            super(config.callbackThread, config.getCacheImplementation(), config.getConnectivityMonitor(), config.debug, config.getCallbackConfig());

			this.settings = settings;
            // The callback executor is the base class's scheduledExecutor; config.callbackExecutor
            // isn't read here.
            this.callbackExecutor = scheduledExecutor;

            // One ConnectionManager serves as connection control, API connection, avatar
            // repository, file API, XMPP handler, server clock, sync manager and event registry.
            // It receives config.localeSupplier, while getLocaleSupplier returns
            // config.isoCodeSupplier.
            connectionManager = new ConnectionManager(settings, config.userAgent, getClientStore(), callbackExecutor, scheduledExecutor, connectivityProxy, config.localeSupplier);
			mobile = config.mobile;
			localeSupplier = config.isoCodeSupplier;
		}

		@Override public final ConnectionSettings getConnectionSettings() {
			return settings;
		}

		@Override public final Executor getCallbackExecutor() {
			return callbackExecutor;
		}

		@Override public final boolean isMobile() {
			return mobile;
		}

		@Override public final ConnectionControl getConnectionControl() {
			return connectionManager;
		}

		@Override public final WiperApiConnection getWiperApiConnection() {
			return connectionManager;
		}

		@Override public final AvatarRepository getAvatarRepository() {
			return connectionManager;
		}

		@Override public final FileApi getFileApi() {
			return connectionManager;
		}

		@Override public final XmppConnectionHandler getXmppConnectionHandler() {
			return connectionManager;
		}

		@Override public final ServerClock getServerClock() {
			return connectionManager;
		}

		@Override public final ServerInfo getServerInfo() {
			// Asked of the connection manager on each call rather than kept here.
			return connectionManager.getServerInfo();
		}

		@Override public final SyncManager getSyncManager() {
			return connectionManager;
		}

		@Override public final EventListenerRegistry getEventListenerRegistry() {
			return connectionManager;
		}

		@Override public final EventPoster getEventPoster() {
			return connectionManager.events;
		}

		@Override public final Optional<Long> getMaxAttachmentSizeMb() {
			// Taken from the ServerInfo the manager holds at the time of each call.
			return connectionManager.getServerInfo().getMaxAttachmentSizeMb();
		}

		@Override public final Supplier<Optional<String>> getLocaleSupplier() {
			return localeSupplier;
		}
	}
}
