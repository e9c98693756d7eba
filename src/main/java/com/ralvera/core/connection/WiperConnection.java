/*
 * Combines one HTTP API connection and one Smack XMPP connection behind a single object, and hands
 * most interface calls straight to whichever part implements them. The constructor wires the parts
 * in a fixed order. One ApiConnection subclass serves as the API, file storage and avatar
 * connection, and the event bus doubles as the dispatcher given to the XMPP connection and the
 * session controller. The sync manager receives both state machines only after both controllers
 * exist. Connecting and disconnecting fire events on the session state machine and return futures
 * that a listener completes when the machine reaches particular states.
 */
package com.ralvera.core.connection;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.cookie.CookieStorage;
import com.ralvera.client.server_config.ServerConfigStorage;
import com.ralvera.core.SyncAdapter;
import com.ralvera.core.connection.SyncManager.ResourceType;
import com.ralvera.core.connection.wiper.ApiConnection;
import com.ralvera.core.connection.wiper.backend.WiperApiConnectionBackend;
import com.ralvera.core.connection.wiper.backend.apache.ApacheHttpClientBackend;
import com.ralvera.core.connection.wiper.session.WiperSessionController;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.SmackXmppConnection;
import com.ralvera.core.connection.xmpp.SmackXmppSlaveController;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.account.Delete;
import com.ralvera.core.protocol.request.account.Login;
import com.ralvera.core.struct.TError;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.nimbusds.langtag.LangTag;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.client.CookieStore;
import org.squirrelframework.foundation.fsm.StateMachine;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;
import com.ralvera.XmppConnectionHandler;

/**
 * Composite connection that aggregates WiperApiConnection and XmppConnection and establishes both connections.
 */
public class WiperConnection implements AdapterSyncManager, AvatarConnection, EventBus, FileStorageConnection, ServerTimeSupplier,
		WiperConnectionController, XmppConnection {
	/**
	 * This field and the next two hold the same CheckedApiConnection instance, seen through three
	 * interfaces.
	 */
	private final WiperApiConnection wiperApiConnection;
	private final FileStorageConnection fileStorageConnection;
	private final AvatarConnection avatarConnection;
	private final EventBus eventBus;
	/**
	 * The same object as eventBus, cast in the constructor, so the constructor relies on
	 * EventBusDispatcher also implementing EventDispatcher; otherwise it throws
	 * ClassCastException.
	 */
	private final EventDispatcher eventDispatcher;
	private final AdapterSyncManager syncManager;
	private final XmppConnection xmppConnection;
	/**
	 * The same SmackXmppConnection as xmppConnection, so every server-time conversion comes from
	 * the XMPP side.
	 */
	private final ServerTimeSupplier serverTimeSupplier;
	private final WiperSessionController wiperSessionController;
	private final SmackXmppSlaveController xmppSlaveController;
	private final WiperServerInfo serverInfo;
	private final UserProfile userProfile;
    /**
     * May be null, as the first constructor passes. In that case CheckedApiConnection leaves the
     * locale of login requests untouched.
     */
    private final Supplier<LangTag> locale;
    private final ListeningScheduledExecutorService scheduler;

	/**
	 * Create {@link WiperConnection} with specific data and cookie storage, with default created background task executor.
	 *
	 * @param userProfile Profile information of user which uses this connection
	 * @param userAgent User-Agent HTTP header for this connection
	 * @param cache Local data cache that will be used for storing HTTP cookies and API data.
	 * @param eventCallbackExecutor Executor for event callbacks. All events are dispatched into it.
	 */
	public WiperConnection(final UserProfile userProfile, final String userAgent, 
			final Cache cache, final Executor eventCallbackExecutor) {
		// Passes a null locale, and the scheduler is a new single-thread executor made for this
		// connection alone.
		this(userProfile, userAgent, cache, eventCallbackExecutor, createExecutor(), null);
	}

	/**
	 * Create {@link WiperConnection} with specific data and cookie storage, with default created background task executor.
	 *
	 * @param userProfile Profile information of user which uses this connection
	 * @param userAgent User-Agent HTTP header for this connection
	 * @param cache Local data cache that will be used for storing HTTP cookies and API data.
	 * @param eventCallbackExecutor Executor for event callbacks. All events are dispatched into it.
	 *   @param locale Supplier that provides current user locale
	 */
	public WiperConnection(final UserProfile userProfile, final String userAgent,
			final Cache cache, final Executor eventCallbackExecutor, final Supplier<LangTag> locale) {
		// Each connection built this way gets its own scheduler from createExecutor, which is not
		// shared with other instances.
		this(userProfile, userAgent, cache, eventCallbackExecutor, createExecutor(), locale);
	}

	/**
	 * Create {@link WiperConnection} with specific data, cookie storage, event executor and background task executor.
	 *
	 * @param userProfile Profile information of user which uses this connection
	 * @param userAgent User-Agent HTTP header for this connection
	 *  @param cache Local data cache that will be used for storing HTTP cookies and API data.
     * @param eventCallbackExecutor Executor for event callbacks. All events are dispatched into it.
     * @param scheduler Executor for background tasks.
     */
	public WiperConnection(final UserProfile userProfile, final String userAgent,
                           final Cache cache, final Executor eventCallbackExecutor,
                           final ListeningScheduledExecutorService scheduler, final Supplier<LangTag> locale) {
		// Server info starts with no server config, so the XMPP servers, domain, avatar path and
		// attachment limit stay unset until setServerConfig receives a non-null config.
		this(new WiperServerInfo(userProfile.getServerUri(), null), userProfile, userAgent,
                cache, eventCallbackExecutor, scheduler, locale);
	}

	/**
	 * Rejects a null user profile, scheduler or server info with an exception; locale may be null,
	 * and userAgent, cache and the event executor are passed on unchecked.
	 */
	protected WiperConnection(final WiperServerInfo serverInfo, final UserProfile userProfile,
                              final String userAgent, final Cache cache,
                              final Executor eventCallbackExecutor, final ListeningScheduledExecutorService scheduler,
                              final Supplier<LangTag> locale) {
        this.locale = locale;
        this.userProfile = Validate.notNull(userProfile);
        this.scheduler = Validate.notNull(scheduler);
        this.serverInfo = Validate.notNull(serverInfo);

        // Cookies and server config are both persisted in the one cache passed in.
        final CookieStore cookieStore = new CookieStorage(cache);
        final ServerConfigStorage serverConfigStorage = new ServerConfigStorage(cache);
        
        // Connection part
        final ApiConnection apiConnection = new CheckedApiConnection(this.serverInfo,
				new ApacheHttpClientBackend(userAgent, cookieStore, userProfile.isValidCertsRequired()));
        // CheckedApiConnection is an inner class, so isConnected and authenticated requests read
        // wiperSessionController, which is assigned further down; they work only once the
        // constructor has finished.
        this.wiperApiConnection = apiConnection;
        this.fileStorageConnection = apiConnection;
        this.avatarConnection = apiConnection;
		this.eventBus = new EventBusDispatcher(eventCallbackExecutor);
		this.eventDispatcher = (EventDispatcher) this.eventBus;
        this.syncManager = new WiperApiAndXmppSyncManager(scheduler);
		// Events raised by the XMPP side go through the same dispatcher as the session
		// controller's, so listeners added with addListener can receive both.
		SmackXmppConnection smackXmppConnection = new SmackXmppConnection(eventDispatcher, userProfile.getResourceID(),
                false, userProfile.isValidCertsRequired());
		this.xmppConnection = smackXmppConnection;
		this.serverTimeSupplier = smackXmppConnection;
        // The session controller gets the sync manager and scheduler built above, so those must be
        // assigned before this line.
        this.wiperSessionController = new WiperSessionController(this.wiperApiConnection, userProfile, eventDispatcher, this.serverInfo,
                serverConfigStorage, this.syncManager, this.scheduler);
        // Needs the session machine, so it must be built after the session controller; the sync
        // manager receives both machines right after this.
        this.xmppSlaveController = new SmackXmppSlaveController(this.wiperApiConnection, smackXmppConnection,
                wiperSessionController.getFsm(), this.syncManager, this.scheduler);

        ((WiperApiAndXmppSyncManager) this.syncManager).setWiperSessionFSM(wiperSessionController.getFsm());
        ((WiperApiAndXmppSyncManager) this.syncManager).setXmppSlaveFSM(xmppSlaveController.getFsm());
	}

	/**
	 * Returns the event bus object typed as a dispatcher.
	 */
	public EventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * The API connection (also the file storage and avatar connection). WiperConnection is no
	 * WiperApiConnection itself: that interface's connect() and isConnected() are the API
	 * connection's, while this class's are the whole session's.
	 */
	public WiperApiConnection getWiperApiConnection() {
		return wiperApiConnection;
	}

	public WiperSessionController getWiperSessionController() {
		return wiperSessionController;
	}

    /**
     * This method doesn't counts current XMPP connection state, use {{@link #getXmppSlaveFSM()}} to get specific state.
     * @return Flag that indicates if this session is started and not finished
     */
    public boolean isConnected() {
        // True in every session state except LoggedOut, including states where login is still in
        // progress; isAuthenticated is the stricter check.
        return getWiperSessionFSM().getCurrentStateId() != WiperSessionFSM.State.LoggedOut;
    }

    /**
     * Try to login to the API server and to the XMPP server.
     *
     * @return new future that will contain {@code true} on successful connection
     */
    public ListenableFuture<Boolean> connect() {
        // Succeeds once the session reaches RestoringSession, so binding may still be pending when
        // the future completes.
        return connectAndWaitForState(WiperSessionFSM.State.RestoringSession);
    }

    /**
     * Try to login to the API server and to the XMPP server and wait until the session is bound.
     *
     * @return new future that will contain {@code true} on successful connection
     */
    public ListenableFuture<Boolean> connectAndBind() {
        // Same path as connect, but the future completes only when the session reaches Binded or
        // falls back to LoggedOut.
        return connectAndWaitForState(WiperSessionFSM.State.Binded);
    }

    public ListenableFuture<Boolean> disconnect() {
        // Resolves to true when the session reaches LoggedOut; it throws at once if the session is
        // already LoggedOut.
        return disconnectWithEvent(WiperSessionFSM.Event.Disconnect);
    }

    public ListenableFuture<Boolean> logout() {
        // Same path as disconnect with the Logout event; how the two events differ is decided by
        // the session state machine.
        return disconnectWithEvent(WiperSessionFSM.Event.Logout);
    }

    public ListenableFuture<Boolean> lookForConnectingIssues() {
        // Resolves to true if the event the watcher reports is ConnectionError, and to false for
        // any other event.
        return lookForConnectionErrors(Collections.singletonList(WiperSessionFSM.Event.ConnectionError));
    }

    public XmppSlaveFSM getXmppSlaveFSM() {
        return xmppSlaveController.getFsm();
    }

    public WiperSessionFSM getWiperSessionFSM() {
        return wiperSessionController.getFsm();
    }

    /**
     * Attempts to delete the account.
     * 
     * @return {@code true} on successful deletion, {@code false} otherwise
     */
    public ListenableFuture<Boolean> deleteAccount() {
        // Goes through CheckedApiConnection, so if the Delete request needs authentication and the
        // session is not LoggedIn, the future fails at once.
        ListenableFuture<CommandResult> result = wiperApiConnection.executeRequest(new Delete.Request(userProfile.getAccountID()));
        return Futures.transform(result, new Function<CommandResult, Boolean>() {
            @Nullable
            @Override
            public Boolean apply(@Nullable CommandResult input) {
                // A failed request future propagates its failure through transform; false comes
                // only from a result that carries errors.
                return !input.hasErrors();
            }
        });
    }

    private ListenableFuture<Boolean> disconnectWithEvent(WiperSessionFSM.Event event) {
        final WiperSessionFSM fsm = wiperSessionController.getFsm();

        // The XMPP disconnect is fired first and outside the lock, so it happens even when the
        // state check below throws.
        getXmppSlaveFSM().fire(XmppSlaveFSM.Event.Disconnect);

        synchronized (this) {
            // Throws IllegalStateException to the caller directly rather than returning a failed
            // future.
            Validate.validState(ObjectUtils.notEqual(fsm.getCurrentStateId(), WiperSessionFSM.State.LoggedOut),
                    "Can't disconnect while in logged out state. Current state is: %s", fsm.getCurrentStateId());

            // The listener is registered before the event fires, so a transition to LoggedOut that
            // completes inside fire() is still caught. The lock on this object serializes
            // concurrent disconnect and logout calls.
            NewStateTransitionAwaiter transitionAwaiter = new NewStateTransitionAwaiter(
                    Collections.singleton(WiperSessionFSM.State.LoggedOut), fsm);

            fsm.fire(event);

            // The result is only ever true; the future stays pending until LoggedOut is reached.
            return Futures.transform(transitionAwaiter.newState(),
                    new Function<WiperSessionFSM.State, Boolean>() {
                        @Override
                        public Boolean apply(WiperSessionFSM.State input) {
                            return true;
                        }
                    });
        }
    }

    /**
     * Registers the awaiter for both LoggedOut and the target before firing StartConnection, so a
     * synchronous transition into either state is not missed.
     */
    private ListenableFuture<Boolean> connectAndWaitForState(WiperSessionFSM.State targetState) {
        final WiperSessionFSM fsm = wiperSessionController.getFsm();
        final Collection<WiperSessionFSM.State> awaitedStates = Arrays.asList(WiperSessionFSM.State.LoggedOut, targetState);
        final NewStateTransitionAwaiter transitionAwaiter = new NewStateTransitionAwaiter(awaitedStates, fsm);

        fsm.fire(WiperSessionFSM.Event.StartConnection);
        // Example: if fire() already moved the machine to the target, the result is true at once.
        // If login failed synchronously and the state is LoggedOut, the future fails with the last
        // login error. Otherwise LoginOkOrError decides when the awaited state arrives.
        final WiperSessionFSM.State sessionState = fsm.getCurrentState();

        return sessionState == targetState
                ? Futures.immediateFuture(true)
                    : sessionState == WiperSessionFSM.State.LoggedOut
                        ? Futures.<Boolean>immediateFailedFuture(wiperSessionController.getLastLoginError())
                        : Futures.transformAsync(transitionAwaiter.newState(),
                                new LoginOkOrError(targetState));
    }

    private ListenableFuture<Boolean> lookForConnectionErrors(Collection<WiperSessionFSM.Event> targetEvents) {
        // The watcher is created per call and waits on the session machine for one of the given
        // events.
        final ConnectionWatcher connectionWatcher = new ConnectionWatcher(targetEvents, wiperSessionController.getFsm());
        return Futures.transformAsync(connectionWatcher.waitForEvent(), VerifyEvent.of(targetEvents));
    }

    private static ListeningScheduledExecutorService createExecutor() {
        // This uses a single thread, so scheduled background tasks run one at a time in submission
        // order. Nothing shuts this scheduler down, so its thread ends after a minute with no
        // task pending and a new one starts with the next task.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(1, TimeUnit.MINUTES);
        executor.allowCoreThreadTimeOut(true);
        // The decorator makes scheduled tasks return ListenableFutures for the controllers and the
        // sync manager that receive this scheduler.
        return MoreExecutors.listeningDecorator(executor);
    }

	@Override
	public void addBackendListener(BackendListener listener) {
		// Backend listeners see the raw Smack connection open and close, unlike event bus
		// listeners.
		xmppConnection.addBackendListener(listener);
	}

	@Override
	public void addListener(EventListener listener) {
		eventBus.addListener(listener);
	}

	@Override
	public void addListener(EventListener listener, EventFilter filter) {
		eventBus.addListener(listener, filter);
	}

	@Override
	public void addListener(FilteredEventListener listener) {
		eventBus.addListener(listener);
	}

    @Override
    public void addSyncAdapter(ResourceType resourceType, SyncAdapter syncAdapter) {
        // Sync calls go to the manager that also holds both state machines.
        syncManager.addSyncAdapter(resourceType, syncAdapter);
    }

    @Override
    public void cancelSync(ResourceType resourceType) {
        syncManager.cancelSync(resourceType);
    }

	public void clearAuthToken() {
		wiperApiConnection.clearAuthToken();
	}

	@Override
	public ProgressListenableFuture<File> downloadAvatar(UAvatarEntityType avatarEntityType, FlakeId avatarID,
            UAvatarSize size, File destinationFile) {
		return avatarConnection.downloadAvatar(avatarEntityType, avatarID, size, destinationFile);
	}

	@Override
	public ProgressListenableFuture<File> downloadFile(String vPath, File destinationFile) {
		return fileStorageConnection.downloadFile(vPath, destinationFile);
	}

	public <T> ListenableFuture<T> executeRequest(WiperApiConnection.Request<T> request) {
		// Passes through CheckedApiConnection, which may refuse the request or stamp it with the
		// resource ID and locale.
		return wiperApiConnection.executeRequest(request);
	}

	@Override
	public <T> ListenableFuture<T> executeRequest(XmppConnection.Request<T> request) {
		return xmppConnection.executeRequest(request);
	}

	@Override
	public <T> ListenableFuture<T> executeRequest(XmppConnectionHandler.ConnectionTask<T> task) {
		return xmppConnection.executeRequest(task);
	}

	@Override
	public long get() {
		// Delegates to the XMPP connection, which is also the server-time supplier.
		return serverTimeSupplier.get();
	}

	public AuthToken getAuthToken() {
		return wiperApiConnection.getAuthToken();
	}

	@Override
	public long getDiffMillis() {
		return serverTimeSupplier.getDiffMillis();
	}

	/**
	 * The session controller installs this same server info in the API connection.
	 */
	public WiperServerInfo getServerInfo() {
		return serverInfo;
	}

	public boolean isAuthenticated() {
		// True only in LoggedIn, while isConnected is true in every state but LoggedOut. During
		// RestoringSession, for example, isConnected is true and isAuthenticated is false.
		return wiperApiConnection.isConnected();
	}

	@Override
	public void removeBackendListener(BackendListener listener) {
		xmppConnection.removeBackendListener(listener);
	}

	@Override
	public void removeListener(EventListener listener) {
		eventBus.removeListener(listener);
	}

    @Override
    public void removeSyncAdapter(ResourceType resourceType, SyncAdapter syncAdapter) {
        syncManager.removeSyncAdapter(resourceType, syncAdapter);
    }

	public void setServerInfo(ServerInfo serverInfo) {
		// Replaces the server info of the API connection only; the serverInfo field and
		// getServerInfo keep the instance passed to the constructor.
		wiperApiConnection.setServerInfo(serverInfo);
	}

    @Override
    public void synchronize(ResourceType resourceType) {
        syncManager.synchronize(resourceType);
    }

	@Override
	public long toLocalTime() {
		return serverTimeSupplier.toLocalTime();
	}

	@Override
	public long toLocalTime(long serverTime) {
		return serverTimeSupplier.toLocalTime(serverTime);
	}

	@Override
	public long toServerTime(long localTime) {
		return serverTimeSupplier.toServerTime(localTime);
	}

	@Override
	public ProgressListenableFuture<TFullAttachment> uploadAttachment(AccountId myAccountID,
			Either<AccountId, String> opponentAccountID, UploadData file) {
		return fileStorageConnection.uploadAttachment(myAccountID, opponentAccountID, file);
	}

    @Override
    public ProgressListenableFuture<TFullAttachment> uploadAttachment(FlakeId wallID, UploadData file) {
        return fileStorageConnection.uploadAttachment(wallID, file);
    }

    @Override
	public ProgressListenableFuture<FlakeId> uploadUserAvatar(UploadData avatarFile) {
		return avatarConnection.uploadUserAvatar(avatarFile);
	}

    @Override
    public ProgressListenableFuture<FlakeId> uploadWallAvatar(FlakeId wallID, UploadData avatarFile) {
        return avatarConnection.uploadWallAvatar(wallID, avatarFile);
    }

    private class CheckedApiConnection extends ApiConnection {
		public CheckedApiConnection(ServerInfo serverInfo, WiperApiConnectionBackend backend) {
			super(serverInfo, backend);
		}

		@Override
		public boolean isConnected() {
			// Only LoggedIn counts as connected; every other session state makes requests that
			// need authentication fail locally.
			return getWiperSessionFSM().getCurrentStateId() == WiperSessionFSM.State.LoggedIn;
		}

		@Override
		public <T> ListenableFuture<T> executeRequest(WiperApiConnection.Request<T> request) {
            ListenableFuture<T> future;

            // Requests that do not need authentication are sent in any session state.
            if (!request.needsAuth() || isConnected()) {
                // The locale is applied only to login requests and only when a supplier exists. A
                // supplier that returns null sets a null locale, because ObjectUtils.toString then
                // yields its second argument.
                if (request instanceof Login.Request && locale != null) {
                    Login.Request loginRequest = (Login.Request) request;
                    loginRequest.setLocale(ObjectUtils.toString(locale.get(), null));
                }

                // The resource ID is written into the caller's own request object before it is
                // sent.
                future = super.executeRequest(requestWithResourceID(request));
            } else {
                // The refusal is returned as a failed future carrying WiperApiException, not
                // thrown, and no network call is made.
                TError authRequiredError = new TError(106, "Session is not authenticated");
                future = Futures.immediateFailedFuture(new WiperApiException(authRequiredError.getDescription(), authRequiredError));
            }

            return future;
		}

        private <T> WiperApiConnection.Request<T> requestWithResourceID(WiperApiConnection.Request<T> request) {
            request.setResourceID(userProfile.getResourceID());
            return request;
        }
	}

    /**
     * Completes its future on the first completed transition into any awaited state and then
     * unregisters. Until such a transition happens, it stays registered and the future stays
     * pending.
     */
    private static class NewStateTransitionAwaiter implements StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> {
        private final SettableFuture<WiperSessionFSM.State> future = SettableFuture.create();
        protected final Set<WiperSessionFSM.State> awaitedStates;
        private final WiperSessionFSM fsm;

        public NewStateTransitionAwaiter(Collection<WiperSessionFSM.State> awaitedStates, WiperSessionFSM fsm) {
            // Validate.notEmpty throws on a null or empty collection; the copy into a set makes
            // duplicate states harmless.
            this.awaitedStates = new HashSet<>(Validate.notEmpty(awaitedStates));
            this.fsm = Validate.notNull(fsm);

            // Registering in the constructor means the awaiter must be created before the event
            // that causes the transition is fired.
            fsm.addTransitionCompleteListener(this);
        }

        public ListenableFuture<WiperSessionFSM.State> newState() {
            return future;
        }

        @Override
        public void transitionComplete(StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
            WiperSessionFSM.State newState = event.getTargetState();

            // Only the target state is checked, whatever the source state or event was.
            if (awaitedStates.contains(newState)) {
                onAwaitedState(newState, event.getStateMachine());
            }
        }

        protected void onAwaitedState(WiperSessionFSM.State awaitedState, WiperSessionFSM fsm) {
            // The future is set before the listener is removed, so callbacks on the future may run
            // while this listener is still attached.
            future.set(awaitedState);
            fsm.removeTransitionCompleteListener(this);
        }
    }

    /**
     * Its input is always one of the awaited states: the expected one gives true, and any other,
     * in practice LoggedOut, gives a failure with the session controller's last login error.
     */
    private class LoginOkOrError implements AsyncFunction<WiperSessionFSM.State, Boolean> {
        private final WiperSessionFSM.State expectedInput;

        @Override
        public ListenableFuture<Boolean> apply(WiperSessionFSM.State input) throws Exception {
            return input.equals(expectedInput)
                    ? Futures.immediateFuture(true)
                        : Futures.<Boolean>immediateFailedFuture(wiperSessionController.getLastLoginError());
        }

        public LoginOkOrError(WiperSessionFSM.State expectedInput) {
            this.expectedInput = expectedInput;
        }
    }

    /**
     * Maps the reported event to true if it is in the target list and to false otherwise; it never
     * produces a failed future.
     */
    private static class VerifyEvent implements AsyncFunction<WiperSessionFSM.Event, Boolean> {
        private final Collection<WiperSessionFSM.Event> targetEvents;

        @Override
        public ListenableFuture<Boolean> apply(WiperSessionFSM.Event input) throws Exception {
            return targetEvents.contains(input)
                    ? Futures.immediateFuture(true)
                    : Futures.immediateFuture(false);
        }

        private VerifyEvent(Collection<WiperSessionFSM.Event> targetEvents) {
            this.targetEvents = targetEvents;
        }

        public static VerifyEvent of(Collection<WiperSessionFSM.Event> targetEvents) {
            return new VerifyEvent(targetEvents);
        }
    }
}
