/*
 * Keeps one process-wide client state machine and client handle in static fields, and offers
 * static entry points that connect, supply, look up or shut down the client. A listener added to
 * the handle's machine in a static block wires the logged-in client into application-wide parts:
 * address book observers, the existing-users helper, the shutdown hook, the call source and email
 * reminders. On logout the same listener unwires them. Instances are Android bound services
 * reached through a shared connector. The async loaders wait for the bind to complete before
 * asking the machine for a client. Each instance may own a connection notifier, which is torn down
 * together with the shared client when the service is destroyed or its task is removed.
 */
package com.ralvera.android.client.service;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;
import com.ralvera.AddressBook;
import com.ralvera.AnalyticsEvents;
import com.google.common.util.concurrent.AsyncFunction;
import com.ralvera.ClientHandle;
import com.ralvera.ConnectionControl;
import com.ralvera.ConnectionNotifier;
import com.ralvera.CrashHandler;
import com.ralvera.ExistingUsersProvider;
import com.google.common.base.Function;
import com.ralvera.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MainExecutors;
import com.ralvera.MixpanelTracker;
import com.ralvera.OnBoardedUserGuiding;
import com.ralvera.OptionalUtils;
import com.ralvera.PresenceState;
import com.ralvera.PurchaseListener;
import com.ralvera.PurchaseResult;
import com.ralvera.PurchaseSourceImpl;
import com.ralvera.ServiceHolder;
import com.ralvera.StringUtils2;
import com.ralvera.UiThreadAssertions;
import com.ralvera.UserAccountHolder;
import com.ralvera.UserGuidingListener;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.WiperClient;
import com.ralvera.WiperClientApi;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.ConfirmEmailRemindService;
import com.ralvera.android.client.fsm.WiperClientServiceFSM;
import com.ralvera.android.utils.service.LocalBoundService;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.SyncManager;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.ExistingUsersProvider.CoreHelper;

public class WiperClientService extends LocalBoundService<WiperClientService> {


	private static final Logger LOG4 = LoggerFactory.getLogger(WiperClientService.class);


	/**
	 * Shared by all instances, so every bindClientService call returns a holder for the same
	 * service class.
	 */
	private static LocalBoundService.ServiceConnector<WiperClientService> serviceHolder = LocalBoundService.ServiceConnector.create(
			WiperClientService.class
	);

	/**
	 * Created once at class load. getCurrentClient and toString read this machine directly, while
	 * the other calls go through clientManager.
	 */
	private static final WiperClientServiceFSM clientFsm = WiperClientServiceFSM.create(new PurchaseSourceImpl());
	private static final ClientHandle clientManager = new ClientHandle(clientFsm);


	/**
	 * Present only when the application config enabled notifications at construction time;
	 * releaseResources tears it down.
	 */
	private final Optional<ConnectionNotifier> connectionNotifier;

	static {
		// Added in a static initializer, so it is registered once per class load and before any
		// service instance exists.
		clientManager.fsm.listeners.add(new PurchaseListener() {
			@Override
			public final void onLoggedIn(WiperClient client) {
				WiperApplication application = WiperApplication.getInstance();

				WiperApplication.logger.warn("WiperApplication.loggedIn called with {}", client);

				MixpanelTracker.ignoreContext(application.getApplicationContext());

				// The application's error listener is attached here and removed from the client
				// again in onLoggedOut.
				client.sessionListener.logoutListeners.add(application.errorListener);
				application.activityStack.addCallback(new UserGuidingListener(application.getApplicationContext()));
				application.callController.setCallSource(client.callController.orNull());
				// Only a non-empty custom status is replaced with the stock status string.
				// presenceChanged is set either way, so later logins with the same pending
				// guidance skip this block.
				if (application.pendingGuiding.isPresent()) {
					OnBoardedUserGuiding pendingGuiding = application.pendingGuiding.get();
					if (!pendingGuiding.presenceChanged) {
						PresenceState state = client.presenceManager.presenceState;

						InstancePresence presence = state.getPresence();

						if (StringUtils2.hasText(presence.customStatus)) {
							presence = presence.withCustomStatus(application.getResources()
									.getString(R.string.status_option_3));
							state.applyPresence(presence);
						}

						pendingGuiding.presenceChanged = true;
					}
				}

				AddressBook addrBook = application.addressBook;
				UserAccountHolder accHolder = client.accountManager.accountHolder;

				// The contact source starts observing the account holder and is fed its current
				// state at once, so it does not wait for the next change.
				accHolder.addObserver(addrBook.contactSource);
				addrBook.contactSource.handleUpdate(accHolder);
				ExistingUsersProvider usersProvider = addrBook.existingUsers;
				// Binds the existing-users provider to this client and notifies its observers of
				// the new source; onLoggedOut stops the helper's sync and resets it to absent.
				usersProvider.coreHelper = Optional.of(usersProvider.new CoreHelper(client, addrBook));
				usersProvider.notifyObservers();

				// A confirm-email reminder is scheduled only if both the reminder holder and its
				// bound service are present; otherwise the chain yields absent and nothing runs.
				OptionalUtils.flatten(application.emailRemindService.transform(ServiceHolder.<ConfirmEmailRemindService>getService()))
						.transform(ConfirmEmailRemindService.scheduleReminder(client));

				CrashHandler.addShutdownHook(application.shutdownTask);

				// The event fires only on a first login where the chat manager already holds at
				// least one message.
				if (client.getSession().isFirstLogin()
						&& client.chatManager.countAllMessages() > 0) {
					application.tracker.onEvent(AnalyticsEvents.JOINED_WITH_PENDING_MESSAGES);
					MixpanelTracker.noOp();
				}
			}

			@Override
			public final void onLoggedOut(WiperClient client) {
				// Undoes onLoggedIn in roughly reverse order: listeners, shutdown hook,
				// observers, then the helper.
				WiperApplication application = WiperApplication.getInstance();

				WiperApplication.logger.warn("WiperApplication.loggedOut called");

				application.activityStack.clear();
				// client may be null here, so each use of it is guarded.
				if (client != null) {
					client.removeListener(application.errorListener);
				}

				application.cancelEmailReminder();

				CrashHandler.removeShutdownHook(application.shutdownTask);

				AddressBook addrBook = application.addressBook;

				if (client != null) {
					client.accountManager.accountHolder.removeObserver(addrBook.contactSource);
				}
				ExistingUsersProvider usersProvider = addrBook.existingUsers;
				// Sync for the WiperApi resource is stopped and the friends observer detached
				// while the helper is still reachable, before the reference is dropped below.
				if (usersProvider.coreHelper.isPresent()) {
					ExistingUsersProvider.CoreHelper coreHelper = usersProvider.coreHelper.get();
					coreHelper.config.api.getSyncManager().stopSyncWithCallback(SyncManager.ResourceType.WiperApi, coreHelper);
					coreHelper.friendsSource.removeObserver(coreHelper.syncObserver);
				}
				// This runs even when no helper was set, so a second logout leaves the provider
				// absent as before and simply notifies again.
				usersProvider.coreHelper = Optional.absent();
				usersProvider.notifyObservers();
			}
		});
	}


	/**
	 * The notifications flag is read only here, so a later config change does not add or remove
	 * this instance's notifier.
	 */
	public WiperClientService() {
		super(WiperClientService.class);

		WiperApplication application = WiperApplication.getInstance();

		connectionNotifier = application.getConfig().notificationsEnabled
				? Optional.of(new ConnectionNotifier(application))
				: Optional.<ConnectionNotifier>absent();
	}


	/**
	 * The assertion rejects calls from other threads before the handle starts connecting with the
	 * given account.
	 */
	public static ListenableFuture<WiperClient> connect(WiperAccount account) {
		UiThreadAssertions.assertOnUiThread();
		return clientManager.connect(account);
	}


	/**
	 * Waits for the service bind, then continues on the main executor with the handle's acquire
	 * future. A failed bind fails the returned future.
	 */
	public static ListenableFuture<WiperClient> loadClient(ServiceHolder<WiperClientService> holder) {
		return com.google.common.util.concurrent.Futures.transformAsync(holder.whenConnected(), new AsyncFunction<WiperClientService, WiperClient>() {
			@Override
			public final ListenableFuture<WiperClient> apply(WiperClientService input) {
				return getClientFuture();
			}
		}, MainExecutors.getInstance());
	}

	/**
	 * Works like loadClient, but once bound it hands the given client to the state machine instead
	 * of acquiring one, and yields that same client.
	 */
	public static ListenableFuture<WiperClient> loadClientFor(ServiceHolder<WiperClientService> holder, final WiperClient client) {
		return Futures.transform(holder.whenConnected(), new Function<WiperClientService, WiperClient>() {
			@Override
			public final WiperClient apply(WiperClientService input) {
				return setClient(client);
			}
		}, MainExecutors.getInstance());
	}


	/**
	 * The ClientSupplied event is queued on the machine, and the client is returned straight away
	 * whenever the machine handles that event.
	 */
	public static WiperClient setClient(WiperClient client) {
		clientManager.fsm.enqueue(WiperClientServiceFSM.Event.ClientSupplied, PurchaseResult.success(client));
		return client;
	}


	public static ServiceHolder<WiperClientService> bindClientService(Context context) {
		return serviceHolder.bind(context);
	}


	public static boolean canAutoConnect() {
		boolean hasAccount = ClientHandle.hasAccount();
		LOG4.info("Checking if it is possible to auto-connect: {}", hasAccount);
		return hasAccount;
	}


	/**
	 * Returns the machine's client field as is. The current state is logged so that an absent
	 * result can be matched to the phase the machine was in.
	 */
	public static Optional<WiperClient> getCurrentClient() {
		LOG4.debug("Client was accessed while state was {}", clientFsm.getCurrentState());
		return clientFsm.client;
	}


	/**
	 * Absent while the holder has no bound service (a null service becomes absent). Otherwise this
	 * is the current client, which may itself be absent.
	 */
	public static Optional<WiperClient> getClientIfBound(ServiceHolder<WiperClientService> holder) {
		return OptionalUtils.flatMapOptional(Optional.<WiperClientService>fromNullable(holder.service.get()), new Function<WiperClientService, Optional<WiperClient>>() {
			@Override
			public Optional<WiperClient> apply(WiperClientService input) {
				return WiperClientService.getCurrentClient();
			}
		});
	}


	public static ListenableFuture<WiperClient> autoConnect() {
		LOG4.info("Performing auto-connect");
		return clientManager.acquireClient();
	}


	public static void disconnectClient() {
		clientManager.shutdownClient();
	}


	/**
	 * Same call as autoConnect, without the log line.
	 */
	public static ListenableFuture<WiperClient> getClientFuture() {
		return clientManager.acquireClient();
	}


	/**
	 * For each notifier it cancels notification id 0, detaches the session and XMPP listeners from
	 * the client API's state machines, and cancels any pending source. It then shuts down the
	 * shared client. It is called from both onDestroy and onTaskRemoved, so it can run twice.
	 */
	private void releaseResources() {
		for (ConnectionNotifier notifier : connectionNotifier.asSet()) {
			notifier.notificationService.get().cancel(0);
			Optional<WiperClientApi> clientApiOptional = notifier.clientApi;
			if (clientApiOptional.isPresent()) {
				WiperClientApi clientApi = clientApiOptional.get();
				try {
					ConnectionControl connControl = clientApi.getConnectionControl();

					connControl.getSessionFsm().removeTransitionCompleteListener(notifier.sessionListener);
					connControl.getXmppFsm().removeTransitionCompleteListener(notifier.xmppListener);

					if (notifier.pendingSource.isPresent()) {
						notifier.pendingSource.get().cancel(false);
						notifier.pendingSource = Optional.absent();
					}

				} catch (NoSuchElementException e) {
					// The failure is only logged, so teardown goes on to clear clientApi and shut
					// the client down.
					ConnectionNotifier.logger.warn("tried to remove already removed listener", e);
				}

			}
			// Cleared even when the client API was absent, so repeated calls do nothing more for
			// this notifier.
			notifier.clientApi = Optional.absent();
		}
		// Shuts down the process-wide client, so destroying this one service ends the client for
		// every caller.
		clientManager.shutdownClient();

		LOG4.debug("WiperClientService destroyed!");
	}

	@Override
	public void onDestroy() {
		LOG4.info("Service destroyed!");
		releaseResources();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LOG4.info("Task removed!");
		releaseResources();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public String toString() {
		return "WiperClientService(" + "client = " + clientFsm.client + ", " + "state = " + clientFsm.getCurrentState() + ")";
	}



}
