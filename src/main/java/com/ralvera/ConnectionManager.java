/*
 * Builds the client's whole connection stack once and serves it through many interfaces, mostly by
 * forwarding each call to the one part that handles it. The constructor makes an API connection
 * with a local auth check, an event dispatcher, a combined sync manager, the session controller
 * and the xmpp session. It then ties the sync manager to both state machines and subscribes the
 * server config and account listeners. Session calls fire events at the session state machine and
 * return futures that settle when it reaches an awaited state. Time calls convert through one
 * offset clock shared with the session controller.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;
import com.ralvera.core.connection.AuthToken;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.base.Supplier;
import com.nimbusds.langtag.LangTag;
import com.google.common.util.concurrent.AsyncFunction;

public class ConnectionManager implements AvatarRepository, EventListenerRegistry, FileApi, ServerClock, ConnectionControl,
        XmppConnectionHandler, SyncManager, WiperApiConnection {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * Shared with the session controller; the conversion methods below read its offset, which is
     * zero until it is updated.
     */
    private final OffsetClock serverClock = new OffsetClock();

    private final Supplier<LangTag> localeSupplier;
    private final ConnectionSettings settings;
    private final ScheduledExecutorService scheduler;

    private final ServerUrls serverInfo;

    /**
     * One object serves as apiConnection, fileApi and sessionApi; the constructor casts it to each
     * interface.
     */
    private final WiperApiConnection apiConnection;
    private final FileApi fileApi;
    private final AvatarRepository sessionApi;
    private final EventDispatcher eventDispatcher;
    /**
     * Same object as eventDispatcher, made public so other code can post events.
     */
    public final EventPoster events;

    private final SyncManager syncManager;

    /**
     * Package-visible; their state machines are read by the inner classes and the session methods
     * below.
     */
    final WiperConnectionImpl sessionController;
    final XmppConnectionSession xmppController;

    private final XmppConnectionHandler xmppTasks;


    /**
     * The server URLs are built from the settings' URI before the private constructor checks
     * settings for null, so null settings fail here with a NullPointerException.
     */
    public ConnectionManager(ConnectionSettings settings, String appId, ClientStore clientStore,
            Executor executor, ListeningScheduledExecutorService scheduler, ConnectivityState connectivity,
            Supplier<LangTag> localeSupplier) {
        this(new ServerUrls(settings.getServerUri()), settings, appId, clientStore, executor,
                scheduler, connectivity, localeSupplier);
    }

    private ConnectionManager(final ServerUrls initialServerInfo, final ConnectionSettings settings,
            final String appId, final ClientStore clientStore, final Executor executor,
            final ListeningScheduledExecutorService scheduler, final ConnectivityState connectivity,
            final Supplier<LangTag> localeSupplier) {
        this.localeSupplier = localeSupplier;
        this.settings = Checks.notNull(settings);
        this.scheduler = Checks.notNull(scheduler);
        this.serverInfo = Checks.notNull(initialServerInfo);
        // Cookies are kept in the client store under the base URI of the initial server info.
        final PersistentCookieStore cookieStorage = new PersistentCookieStore(clientStore, initialServerInfo.baseUri);
        final ServerConfigStorage configStorage = new ServerConfigStorage(clientStore);
        // The casts on the next two lines need AuthenticatedApiConnection to be a FileApi and an
        // AvatarRepository; otherwise construction throws ClassCastException.
        apiConnection = new AuthenticatedApiConnection(serverInfo, new WiperHttpClient2(appId, cookieStorage));
        fileApi = (FileApi) apiConnection;
        sessionApi = (AvatarRepository) fileApi;
        eventDispatcher = new EventDispatcher(executor);
        events = eventDispatcher;
        syncManager = new CombinedSyncManager(scheduler);
        sessionController = new WiperConnectionImpl(apiConnection, settings, events, serverInfo, configStorage, syncManager,
                serverClock, scheduler);
        // Built after the session controller because it takes that controller's session state
        // machine.
        xmppController = new XmppConnectionSession(apiConnection, eventDispatcher, settings,
                sessionController.sessionFsm, syncManager, connectivity, scheduler);
        // let the sync manager follow the session and xmpp state machines
        WiperSessionFSM sessionFsm = sessionController.sessionFsm;
        // Detaches the tracker from any earlier session machine before replacing it, so it never
        // listens to two machines; on a fresh sync manager the field is still null and this step
        // is skipped.
        if (((CombinedSyncManager) syncManager).sessionFsm != null) {
            ((CombinedSyncManager) syncManager).sessionFsm
                    .removeTransitionCompleteListener(((CombinedSyncManager) syncManager).sessionListener);
        }
        ((CombinedSyncManager) syncManager).sessionFsm = sessionFsm;
        // From here on, each session transition that changes state rechecks readiness and may
        // start the combined sync.
        if (((CombinedSyncManager) syncManager).sessionFsm != null) {
            ((CombinedSyncManager) syncManager).sessionFsm
                    .addTransitionCompleteListener(((CombinedSyncManager) syncManager).sessionListener);
        }
        ((CombinedSyncManager) syncManager).xmppFsm = xmppController.slaveFsm;
        xmppTasks = xmppController.xmppConnector;
        final AccountAndServerSyncAdapter accountAndSettingsSyncAdapter = new AccountAndServerSyncAdapter(
                (WiperApiConnection) sessionApi, events, executor);
        // Starts WiperApi syncing with this adapter as callback, after both state machines are
        // wired to the sync manager.
        syncManager.startSyncWithCallback(ResourceType.WiperApi, accountAndSettingsSyncAdapter);
        // ServerConfigChanged events update serverInfo in place, and UserAccountReceived events
        // store the account ID that deleteAccount needs.
        eventDispatcher.subscribe(new ServerConfigListener(serverInfo));
        eventDispatcher.subscribe(new UserAccountListener());
    }

    /**
     * Static, so it holds only the server URLs it updates.
     */
    static class ServerConfigListener implements EventListener {

        private static final Logger LOG = LoggerFactory.getLogger(ServerConfigListener.class);

        private final ServerUrls serverInfo;

        public ServerConfigListener(ServerUrls serverInfo) {
            this.serverInfo = serverInfo;
        }

        @Override
        public boolean apply(Object event) {
            // Casts to Event, so the dispatcher must pass only Event objects; onEvent relies on
            // this type check when it casts to ServerConfigChangedEvent.
            return ((Event) event).getType() == Event.Type.ServerConfigChanged;
        }

        @Override
        public final void onEvent(Object event) {
            final ServerConfigChangedEvent changedEvent = (ServerConfigChangedEvent) event;
            LOG.error("Server-side configuration changed");
            // updateParameters keeps the previous lastAck when the new config carries none.
            serverInfo.updateParameters(changedEvent.getServerConfig());
        }
    }

    /**
     * An inner class, so it can reach the manager's settings.
     */
    final class UserAccountListener implements EventListener {

        @Override
        public final boolean apply(Object event) {
            return ((Event) event).getType() == Event.Type.UserAccountReceived;
        }

        @Override
        public final void onEvent(Object event) {
            final UserAccountReceivedEvent accountEvent = (UserAccountReceivedEvent) event;
            // deleteAccount reads this stored ID; until this event arrives, deleteAccount sends
            // nothing.
            settings.setAccount(accountEvent.getUserAccount().getID());
        }
    }

    /**
     * Wraps the base API connection with a local auth check and fills in per-request fields before
     * sending.
     */
    final class AuthenticatedApiConnection extends WiperApiConnectionImpl {

        public AuthenticatedApiConnection(ServerInfo serverInfo, WiperHttpClient client) {
            super(serverInfo, client);
        }

        @Override
        public final <T> ListenableFuture<T> executeRequest(final Request<T> req) {
            final ListenableFuture<T> result;
            // A request that needs auth while the session is not LoggedIn is never sent; the
            // caller gets an already failed future with a WiperApiException.
            if (req.needsAuth() && !isConnected()) {
                LOG.error("Can't perform request '{}' because of lack of auth. Current state: {}, last event: {}",
                        req.getClass().getName(), sessionController.sessionFsm.getCurrentState(),
                        sessionController.sessionFsm.getLastEvent());
                ApiError error = new ApiError("Session is not authenticated (local client error)");
                result = Futures.failed(new WiperApiException(error.description, error));
            } else {
                // Only login requests get a locale, and only when a supplier was given; a null
                // locale from the supplier is set as null.
                if (req instanceof LoginRequests.LoginRequest && localeSupplier != null) {
                    ((LoginRequests.LoginRequest) req).setLocale(ObjectUtils.toString(localeSupplier.get(), null));
                }
                // every request carries the client's resource ID
                req.setResourceID(settings.getResourceId());
                result = super.executeRequest(req);
            }
            return result;
        }

        @Override
        public final boolean isConnected() {
            // Connected means exactly LoggedIn; RestoringSession and every other state count as
            // not connected.
            return sessionController.sessionFsm.getCurrentStateId() == WiperSessionFSM.State.LoggedIn;
        }
    }

    /**
     * Shared by disconnect and logout: both end by waiting for LoggedOut and differ only in the
     * event sent to the session machine.
     */
    private ListenableFuture<Void> fireSessionEvent(WiperSessionFSM.Event event) {
        // 1. Disable xmpp connection immediately
        final XmppSlaveFSM xmppSlave = xmppController.slaveFsm;
        // This runs outside the lock, even when the session is already LoggedOut.
        xmppSlave.fire(XmppSlaveFSM.Event.Disconnect);
        // 2. fire event to session FSM
        final WiperSessionFSM sessionFsm = sessionController.sessionFsm;
        final ListenableFuture<Void> result;
        // Concurrent disconnect and logout calls serialize here, so the state check, the waiter
        // setup and the fire run as one step.
        synchronized (this) {
            if (ObjectUtils.equals(sessionFsm.getCurrentStateId(), WiperSessionFSM.State.LoggedOut)) {
                // no need to disconnect, state is expected
                result = Futures.immediate(GeneralUtils.nullVoid);
            } else {
                // The waiter is set up before the fire, so it is already in place for the
                // transition the event causes.
                ListenableFuture<WiperSessionFSM.State> loggedOut = StateWaiter.awaitState(sessionFsm,
                        WiperSessionFSM.State.LoggedOut);
                sessionFsm.fire(event);
                // Completes with a null Void once the session machine reaches LoggedOut.
                result = Futures.transform(loggedOut, Functions.constant(GeneralUtils.nullVoid));
            }
        }
        return result;
    }

    /**
     * The overrides from here to the time methods forward each call unchanged to the part named in
     * their body.
     */
    @Override
    public final void addConnectionListener(XmppConnectionHandler.ConnectionListener2 listener) {
        xmppTasks.addConnectionListener(listener);
    }

    @Override
    public final <T> ListenableFuture<T> executeRequest(Request<T> req) {
        // Outside callers go through the authenticated wrapper too, so the auth check and resource
        // ID apply to their requests.
        return apiConnection.executeRequest(req);
    }

    @Override
    public final ProgressFuture<FlakeId> uploadUserAvatar(UploadSource source) {
        // Avatar calls use sessionApi, which is the same API connection object.
        return sessionApi.uploadUserAvatar(source);
    }

    @Override
    public final ProgressFuture<FlakeId> uploadRoomAvatar(UploadSource source, FlakeId ref) {
        return sessionApi.uploadRoomAvatar(source, ref);
    }

    @Override
    public final ProgressFuture<File> downloadAvatar(UAvatarEntityType type, FlakeId source, UAvatarSize size, File dst) {
        return sessionApi.downloadAvatar(type, source, size, dst);
    }

    @Override
    public final ProgressFuture<FullAttachment> uploadChatAttachment(AccountId id, AccountId fallback, UploadSource source) {
        return fileApi.uploadChatAttachment(id, fallback, source);
    }

    @Override
    public final ProgressFuture<FullAttachment> uploadRoomAttachment(AccountId acc,
            FlakeId room, UploadSource source) {
        return fileApi.uploadRoomAttachment(acc, room, source);
    }

    @Override
    public final ProgressFuture<File> download(String vpath, File file) {
        return fileApi.download(vpath, file);
    }

    @Override
    public final void addListener(Predicate<Event> predicate, Observer<Event> observer) {
        eventDispatcher.addListener(predicate, observer);
    }

    @Override
    public final void addPresenceListener(Supplier<Presence> supplier) {
        xmppTasks.addPresenceListener(supplier);
    }

    @Override
    public final void subscribe(EventListener listener) {
        eventDispatcher.subscribe(listener);
    }

    @Override
    public final <T> ListenableFuture<T> executeTask(ConnectionTask<T> wTask) {
        return xmppTasks.executeTask(wTask);
    }

    @Override
    public final void setServerInfo(ServerInfo serverInfo) {
        apiConnection.setServerInfo(serverInfo);
    }

    @Override
    public final void startSync(ResourceType type) {
        syncManager.startSync(type);
    }

    @Override
    public final void startSyncWithCallback(ResourceType type, SyncStateSource syncStateCallback) {
        syncManager.startSyncWithCallback(type, syncStateCallback);
    }

    @Override
    public final void stopSync(ResourceType type) {
        syncManager.stopSync(type);
    }

    @Override
    public final void stopSyncWithCallback(ResourceType type, final SyncStateSource callback) {
        syncManager.stopSyncWithCallback(type, callback);
    }

    @Override
    public final long getServerTime() {
        return serverClock.getServerTime();
    }

    @Override
    public final long toServerTime(long local) {
        // The offset is local minus server time at the last update; with an offset of 500 ms,
        // local 1,000,500 becomes server 1,000,000.
        return local - serverClock.getOffset();
    }

    @Override
    public final long getLocalTime() {
        return serverClock.getLocalTime();
    }

    @Override
    public final long toLocalTime(long server) {
        // Inverse of toServerTime: server 1,000,000 with an offset of 500 gives local 1,000,500.
        return serverClock.getOffset() + server;
    }

    @Override
    public final ServerInfo getServerInfo() {
        return apiConnection.getServerInfo();
    }

    @Override
    public final AuthToken getAuthToken() {
        return apiConnection.getAuthToken();
    }

    @Override
    public final void clearAuthToken() {
        apiConnection.clearAuthToken();
    }

    @Override
    public final boolean isConnected() {
        return apiConnection.isConnected();
    }

    @Override
    public final boolean isSessionActive() {
        // Any state but LoggedOut counts as active, so a session still restoring is active even
        // though isConnected is false.
        return sessionController.sessionFsm.getCurrentStateId() != WiperSessionFSM.State.LoggedOut;
    }

    @Override
    public final ListenableFuture<Void> connectSession() {
        // Success here means the session reached RestoringSession, not LoggedIn.
        final WiperSessionFSM.State restoringState = WiperSessionFSM.State.RestoringSession;
        final WiperSessionFSM fsm = sessionController.sessionFsm;
        // Waits for either the success state or LoggedOut, which marks failure; it is set up
        // before firing so the transition caused by StartConnection is covered.
        final ListenableFuture<WiperSessionFSM.State> futureState = StateWaiter.awaitState(fsm,
                WiperSessionFSM.State.LoggedOut, restoringState);
        fsm.fire(WiperSessionFSM.Event.StartConnection);
        // The fire may already have moved the machine, so the current state is checked first to
        // settle at once when possible.
        final WiperSessionFSM.State currentState = fsm.getCurrentState();
        final ListenableFuture<Void> result;
        if (currentState == restoringState) {
            // target state already reached
            result = Futures.immediate(GeneralUtils.nullVoid);
        } else if (currentState == WiperSessionFSM.State.LoggedOut) {
            // Already back in LoggedOut: the future fails with the session controller's error.
            result = Futures.failed(sessionController.consumeError());
        } else {
            // In any other state it waits; StateEqualsFunction turns RestoringSession into success
            // and any other arriving state, such as LoggedOut, into the controller's error.
            result = Futures.transformAsync(futureState, new StateEqualsFunction(restoringState));
        }
        return result;
    }

    @Override
    public final ListenableFuture<Void> disconnect() {
        return fireSessionEvent(WiperSessionFSM.Event.Disconnect);
    }

    @Override
    public final ListenableFuture<Void> logout() {
        return fireSessionEvent(WiperSessionFSM.Event.Logout);
    }

    /**
     * Raw AsyncFunction: apply casts its input to a session state and compares it by equals.
     */
    final class StateEqualsFunction implements AsyncFunction {

        private final WiperSessionFSM.State expectedState;

        public StateEqualsFunction(WiperSessionFSM.State state) {
            expectedState = state;
        }

        @Override
        public final ListenableFuture apply(Object nextState) {
            final ListenableFuture result;
            if (((WiperSessionFSM.State) nextState).equals(expectedState)) {
                result = Futures.immediate(GeneralUtils.nullVoid);
            } else {
                result = Futures.failed(sessionController.consumeError());
            }
            return result;
        }
    }

    @Override
    public final Throwable getLastError() {
        // Uses the same consumeError call as the failing connect futures.
        return sessionController.consumeError();
    }

    @Override
    public final XmppSlaveFSM getXmppFsm() {
        return xmppController.slaveFsm;
    }

    @Override
    public final WiperSessionFSM getSessionFsm() {
        return sessionController.sessionFsm;
    }

    @Override
    public final ListenableFuture<Void> deleteAccount() {
        // UserAccountListener sets this ID when the server sends the user account.
        final Optional<AccountId> optAccount = settings.getAccountOptional();
        final ListenableFuture<Void> result;
        if (optAccount.isPresent()) {
            final AccountId account = optAccount.get();
            // Once the delete request's future yields a value, both machines get Disconnect,
            // session first, without waiting for LoggedOut as fireSessionEvent does.
            result = Futures.transform(apiConnection.executeRequest(new DeleteCommands.DeleteRequest(account)),
                    new Function() {
                        @Override
                        public final Object apply(Object input) {
                            sessionController.sessionFsm.fire(WiperSessionFSM.Event.Disconnect);
                            xmppController.slaveFsm.fire(XmppSlaveFSM.Event.Disconnect);
                            return GeneralUtils.nullVoid;
                        }
                    });
        } else {
            // No request is sent when the account is unknown.
            result = Futures.empty();
        }
        return result;
    }
}
