/*
 * Builds and holds one signed-in client. That covers a context with the connection, cache and
 * executors, plus the controllers and facades for accounts, contacts, presence, chats, media,
 * attachments, avatars, push tokens, invites and options. The constructor creates them in
 * dependency order, handing the account storage and own account from AccountController to the
 * contacts, presence and chat parts, and then blocks while the cache is restored. Connection calls
 * are forwarded to the context's connection controller and cache calls to the cache.
 * DefaultContext is the standard context, in which a single WiperConnection fills most of the
 * connection roles.
 */
package com.ralvera.client;

import com.ralvera.ApiTokenSource;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.account.AccountController;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.attachment.AttachmentFileProvider;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.avatar.AvatarProvider;
import com.ralvera.client.avatar.AvatarProvidersStore;
import com.ralvera.client.calls.Calls;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.contact.Contacts;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.facebook.FacebookInviteController;
import com.ralvera.client.media.MediaController;
import com.ralvera.client.media.storage.MediaStorage;
import com.ralvera.client.options.Options;
import com.ralvera.client.presence.PresenceController;
import com.ralvera.client.push.TokenController;
import com.ralvera.client.push.TokenSyncAdapter;
import com.ralvera.core.connection.AbstractServerInfo;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.AvatarConnection;
import com.ralvera.core.connection.EventBus;
import com.ralvera.core.connection.FileStorageConnection;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperConnection;
import com.ralvera.core.connection.WiperConnectionController;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.WeakMemoizeSupplier;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperClient {
    private static final Logger log = LoggerFactory.getLogger(WiperClient.class);
    /**
     * Guava functions that read a client's context, chats, contacts or current user, for use when
     * transforming collections or futures of clients.
     */
    public static final Function<WiperClient, WiperClientContext> getContext = new GetContext();
    public static final Function<WiperClient, Chats> getChats = new GetChats();
    public static final Function<WiperClient, Contacts> getContacts = new GetContacts();
    public static final Function<WiperClient, CurrentUser> getCurrentUser = new GetCurrentUser();

    private final WiperClientContext context;
    private final MediaStorage mediaStorage;
    private final Attachments attachments;
    private final AttachmentFileProvider attachmentFileProvider;
    private final AvatarProvidersStore avatarProvidersStore;
    /**
     * WeakMemoizeSupplier wraps CurrentUserSupplier. Each call of the inner supplier builds a new
     * CurrentUserImpl, which registers observers on the account and presence.
     */
    private final Supplier<CurrentUser> currentUserSupplier = WeakMemoizeSupplier.create(new CurrentUserSupplier());
    /**
     * Absent when the config supplies no address book implementation.
     */
    private final Optional<AddressBook> addressBook;
    private final AccountController accountController;
    private final ContactsController contactsController;
    private final PresenceController presenceController;
    private final Chats chats;
    private final Contacts contacts;
    private final TokenSyncAdapter tokenSyncAdapter;
    private final FacebookInviteController facebookInviteController;
    private final MediaController media;
    private final Options options;

    /**
     * Builds the default context from the profile and config, which createDefaultContext
     * null-checks before anything reads them.
     */
    public WiperClient(UserProfile userProfile, WiperClientConfig clientConfig) {
        this(createDefaultContext(userProfile, clientConfig), clientConfig);
    }

    /**
     * Lets a subclass provide its own context. The config is still read here for the address book,
     * the token controller and the cache implementation given to the invite controller.
     */
    protected WiperClient(WiperClientContext context, WiperClientConfig config) {
        this.context = Validate.notNull(context);
        this.mediaStorage = new MediaStorage(this.context);
        this.attachments = new Attachments(context);
        this.attachmentFileProvider = new AttachmentFileProvider(context);
        this.avatarProvidersStore = new AvatarProvidersStore(context);
        this.addressBook = Optional.fromNullable(config.getAddressBookImpl());
        // AccountController must be built first, because its account storage and own account feed
        // the contacts, presence and chat parts below.
        this.accountController = new AccountController(context, addressBook);
        this.contactsController = new ContactsController(context, accountController.getAccountStorage());
        this.presenceController = new PresenceController(context, accountController.getMyAccount());
        this.chats = new Chats(context, contactsController, accountController.getAccountStorage(), attachments, mediaStorage, accountController.getMyAccount());
        // Contacts needs both the chats and the presence storage, so it is built after them.
        this.contacts = new Contacts(contactsController, accountController.getAccountStorage(), presenceController.getPresenceStorage(), chats, addressBook);
        // A null token controller in the config gives the adapter a null token source.
        this.tokenSyncAdapter = new TokenSyncAdapter(context, asTokenSource(config.getTokenController()));
        // The invite controller receives the config's cache implementation directly instead of
        // reading it from the context.
        this.facebookInviteController = new FacebookInviteController(config.getCacheImplementation());
        this.media = new MediaController(context, chats, mediaStorage);
        this.options = new Options(this.context);

        try {
            // Blocks the constructing thread until the cache restore completes. Any exception is
            // logged and the client is still built, which can leave the cache unrestored.
            context.getCache().restore().get();
        } catch (Exception ex) {
            log.error("Cache restoring failed due to ", ex);
        }
    }

    /**
     * This client offers no calls, so the result is always absent.
     */
    public Optional<Calls> getCalls() {
        return Optional.absent();
    }

    public boolean isConnected() {
        return context.getConnectionController().isConnected();
    }

    public ListenableFuture<Boolean> connect() {
        // connect and disconnect hand back the connection controller's future unchanged.
        return context.getConnectionController().connect();
    }

    public ListenableFuture<Boolean> disconnect() {
        return context.getConnectionController().disconnect();
    }

    /**
     * Unregisters the push token first and starts the controller's logout only after that future
     * succeeds; the Boolean it yields is ignored. If unregistering fails, logout is never started
     * and the returned future fails with the same error.
     */
    public ListenableFuture<Boolean> logout() {
        ListenableFuture<Boolean> unregisterGCM = tokenSyncAdapter.unregisterToken();
        return Futures.transformAsync(unregisterGCM, new AsyncFunction<Boolean, Boolean>() {
            @Override
            public ListenableFuture<Boolean> apply(Boolean input) {
                return context.getConnectionController().logout();
            }
        });
    }

    public ListenableFuture<Boolean> lookForConnectionErrors() {
        return context.getConnectionController().lookForConnectingIssues();
    }

    /**
     * persist flushes the context's cache and clearCache cleans it, each returning the cache's own
     * future.
     */
    public ListenableFuture<Void> persist() {
        return context.getCache().flush();
    }

    public ListenableFuture<Void> clearCache() {
        return context.getCache().clean();
    }

    /**
     * With flushCache set, waits up to 10 seconds for the flush and throws TimeoutException if it
     * takes longer. Without it, the method does nothing.
     */
    public void shutdown(boolean flushCache) throws InterruptedException, ExecutionException, TimeoutException {
        if (flushCache) {
            context.getCache().flush().get(10, TimeUnit.SECONDS);
        }
    }

    public CurrentUser getCurrentUser() {
        return currentUserSupplier.get();
    }

    /**
     * Both arguments are null-checked here, so a missing profile or config fails before the
     * context reads anything from the config.
     */
    protected static WiperClientContext createDefaultContext(UserProfile userProfile, WiperClientConfig clientConfig) {
        return new DefaultContext(Validate.notNull(userProfile), Validate.notNull(clientConfig));
    }

    /**
     * The config's token controller as the token source the sync adapter reads: its stored token,
     * or a fetched one. Null stays null.
     */
    private static ApiTokenSource asTokenSource(final TokenController tokenController) {
        return tokenController == null ? null : new ApiTokenSource() {
            @Override
            public String getToken() {
                return tokenController.getStoredToken();
            }

            @Override
            public ListenableFuture<String> fetchToken() {
                return tokenController.getToken();
            }
        };
    }

    /**
     * This and the three function classes below back the static fields at the top, each one
     * calling the matching getter on its input client.
     */
    private static class GetCurrentUser implements Function<WiperClient, CurrentUser> {
        @Override
        public CurrentUser apply(WiperClient input) {
            return input.getCurrentUser();
        }
    }

    private static class GetContacts implements Function<WiperClient, Contacts> {
        @Override
        public Contacts apply(WiperClient input) {
            return input.getContacts();
        }
    }

    private static class GetChats implements Function<WiperClient, Chats> {
        @Override
        public Chats apply(WiperClient input) {
            return input.getChats();
        }
    }

    private static class GetContext implements Function<WiperClient, WiperClientContext> {
        @Override
        public WiperClientContext apply(WiperClient input) {
            return input.getContext();
        }
    }

    public AccountController getAccountController() {
        return accountController;
    }

    public Optional<AddressBook> getAddressBook() {
        return addressBook;
    }

    public AttachmentFileProvider getAttachmentFileProvider() {
        return attachmentFileProvider;
    }

    public Attachments getAttachments() {
        return attachments;
    }

    /**
     * Providers are looked up in the store by entity type and size.
     */
    public AvatarProvider getAvatarProvider(UAvatarEntityType avatarType, UAvatarSize size) {
        return avatarProvidersStore.getAvatarProvider(avatarType, size);
    }

    public Chats getChats() {
        return chats;
    }

    public Contacts getContacts() {
        return contacts;
    }

    protected ContactsController getContactsController() {
        return contactsController;
    }

    public WiperClientContext getContext() {
        return context;
    }

    public FacebookInviteController getFacebookInviteController() {
        return facebookInviteController;
    }

    public MediaController getMedia() {
        return media;
    }

    public MediaStorage getMediaStorage() {
        return mediaStorage;
    }

    public Options getOptions() {
        return options;
    }

    public PresenceController getPresenceController() {
        return presenceController;
    }

    public TokenSyncAdapter getTokenSyncAdapter() {
        return tokenSyncAdapter;
    }

    /**
     * Builds a fresh CurrentUserImpl on every call; any reuse across calls comes only from the
     * memoizing wrapper around it.
     */
    private class CurrentUserSupplier implements Supplier<CurrentUser> {
        @Override
        public CurrentUser get() {
            return new CurrentUserImpl(WiperClient.this);
        }
    }

    /**
     * The standard context. One WiperConnection, built from the profile and config, is returned
     * directly as the avatar, file storage, XMPP, server time, sync, event bus and connection
     * controller. The API connection and the server info are obtained from that same connection.
     */
    public static class DefaultContext extends AbstractWiperClientContext {
        private final UserProfile userProfile;
        private final Executor callbackExecutor;
        private final Supplier<ConnectionSource> DBConnectionSupplier;
        private final WiperConnection connection;
        private final boolean mobile;
        private final Supplier<Optional<String>> isoCodeSupplier;

        public DefaultContext(UserProfile userProfile, WiperClientConfig clientConfig) {
            // The base constructor runs first, so the cache and the background executor used below
            // already exist.
            super(clientConfig.getCallbackThread(),
                    clientConfig.getCacheImplementation(),
                    clientConfig.getConverter(),
                    clientConfig.isDebug());
            this.userProfile = userProfile;
            // The callback executor is the background executor itself, so callbacks run on its two
            // scheduler threads.
            this.callbackExecutor = getBackgroundExecutor();
            this.DBConnectionSupplier = clientConfig.getDBConnectionSupplier();
            // The connection gets the context's cache and the same executor twice, once in the
            // callback role and once in the background role.
            this.connection = new WiperConnection(userProfile,
                    clientConfig.getUserAgent(),
                    getCache(),
                    callbackExecutor,
                    getBackgroundExecutor(),
                    clientConfig.getLocaleSupplier());
            this.mobile = clientConfig.isMobile();
            this.isoCodeSupplier = clientConfig.getIsoCodeSupplier();
        }

        /** {@inheritDoc} */
        @Override
        public WiperApiConnection getWiperApiConnection() {
            return connection.getWiperApiConnection();
        }

        /** {@inheritDoc} */
        @Override
        public AvatarConnection getAvatarConnection() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public FileStorageConnection getFileStorageConnection() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public XmppConnection getXmppConnection() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public ServerTimeSupplier getServerTimeSupplier() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public AbstractServerInfo getServerInfo() {
            return connection.getServerInfo();
        }

        /** {@inheritDoc} */
        @Override
        public AdapterSyncManager getSyncManager() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public EventBus getEventBus() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public Optional<Long> getMaxAttachmentSizeMB() {
            // Read from the server info on every call, so it reflects whatever that info currently
            // holds.
            return connection.getServerInfo().getMaxAttachmentSizeMb();
        }

        /** {@inheritDoc} */
        @Override
        public WiperConnectionController getConnectionController() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public Executor getCallbackExecutor() {
            return callbackExecutor;
        }

        public WiperConnection getConnection() {
            return connection;
        }

        /** {@inheritDoc} */
        @Override
        public Supplier<ConnectionSource> getDBConnectionSupplier() {
            return DBConnectionSupplier;
        }

        /** {@inheritDoc} */
        @Override
        public Supplier<Optional<String>> getIsoCodeSupplier() {
            return isoCodeSupplier;
        }

        @Override
        public UserProfile getUserProfile() {
            return userProfile;
        }

        @Override
        public boolean isMobile() {
            return mobile;
        }
    }
}
