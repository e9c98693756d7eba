package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import android.app.Activity;
import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.notification.WiperNotificationInfo;
import com.ralvera.android.app.notification.WiperNotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session of the logged-in account (what WiperApplication.getCurrentSession() gives): the
 * client of WiperClient2 (chats, whispers, rooms, contacts, presence) with calls (CallsController)
 * and the app's services on top: the wallet, the attachment downloads, the contact and room lists
 * without archived entries (contactArchive, roomArchive), the away presence that follows the app's
 * foreground, the notification service's listeners and the premium subscription.
 */
public class WiperClient extends CallsController {

	private static final Logger
	log = LoggerFactory.getLogger(WiperClient.class);

	public static final Function<WiperClient, MovieManager>
	componentFunction = new ClientExtractor();

	private final UserGuiding lifecycleCallbacks = new UserGuiding();

	public final ChatDataSource
	walletStore;

	public final ScreenshotNotifier
	screenshotNotifier;
	public final AttachmentDownloader
	syncScheduler;

	/** The contacts without archived, deleted and group entries. */
	public final ContactArchive
	contactArchive;
	/** The rooms without archived ones. */
	public final RoomArchive
	roomArchive;

	public final WiperApplication
	application;
	private final ChatStateListener
	connectionListener;
	public final SubscriptionManager stateHolder;
	private final PremiumStatusObserver premiumObserver;

	public final WiperAccount
	account;

	/**
	 * Wires listeners and observers for one account; shutdown must undo each registration here or
	 * they outlive the client.
	 */
	private WiperClient(ClientScopeImpl clientComponent,
			ClientConfig clientConfig,
			WiperAccount account,
			WiperApplication app) {
		super(clientComponent, clientConfig, app);

		this.account = Checks.checkNotNull(account);
		this.application = Checks.checkNotNull(app);

		this.walletStore = new ChatDataSource(app, clientComponent, chatManager,
				new WalletContext(clientComponent.getComponent()), app.executor);

		screenshotNotifier = new ScreenshotNotifier(clientComponent);

		final AttachmentMover mover = attachments.attachmentMover;
		final SaveToGalleryFunction saver = new SaveToGalleryFunction(this.application);
		// Wraps the existing mover so every moved attachment also passes through the gallery saver
		// afterwards.
		mover.mover = FunctionCombinators.composeResult(mover.mover, Checks.checkNotNull(saver));

		syncScheduler = new AttachmentDownloader(
				chatManager,
				accountStore,
				attachments,
				clientComponent.getComponent(),
				api.getConnectivityState());

		contactArchive = new ContactArchive(contactsRepository, chatManager, clientComponent.getComponent());
		roomArchive = new RoomArchive(accountStore, clientComponent.getComponent());

		connectionListener = new ChatStateListener(this.application.tracker);

		// Registered before the away controller is added so the controller receives later activity
		// callbacks.
		this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

		AwayPresenceController awayController = new AwayPresenceController(presenceManager.presenceState);
		lifecycleCallbacks.addCallback(awayController);

		// Sets initial presence: online if an activity is already in front, otherwise away.
		Optional<Activity> current = lifecycleCallbacks.foreground;
		if (current.isPresent()) {
			awayController.restoreOnline(current.get());
		} else {
			awayController.setAwayIfOnline();
		}

		stateHolder = new SubscriptionManager(
				api,
				accountManager.accountHolder,
				new InAppBillingClient(this.application));
		premiumObserver = new PremiumStatusObserver(this.application, this);

		chatManager.addMessageListener(connectionListener);

		// Attaches the running notification service to this client; shutdown detaches it through
		// service.account.
		for (WiperNotificationService service : Optional.fromNullable(this.application.notificationService.service.get()).asSet()) {
			service.account = Optional.<WiperClient2>of(this);
			chatManager.addMessageListener(service);
			chatManager.wipeListeners.add(service.listener);
			accountStore.addRoomListener(service);
			accountStore.listeners.add(service.listener);
		}

		// Reports the wallet state once now, then again on every change through the observer
		// below.
		ErrorReporter.report("Have wallet", walletStore.walletObservable.get());

		walletStore.walletObservable.addObserver(new Observer<WalletManager>() {
			@Override
			public final void handleUpdate(WalletManager value) {
				ErrorReporter.report("Have wallet", value.getWallet());
			}
		});

		// Added last so the premium observer only fires once the rest of the client is wired.
		stateHolder.hasSubscription.addObserver(premiumObserver);

		for (CallController3 signalling : callController.asSet()) {
			signalling.setEventListener(Optional.<CallController3.CallEventListener>of(new CallStatsReporter()));
		}
	}

	/**
	 * The session of an account: its client API (connection, store, executors) seen through the
	 * config's client component.
	 */
	public static WiperClient create(final WiperAccount account,
			final ClientConfig config,
			final WiperApplication app) {
		final ClientScopeImpl clientComponent = new ClientScopeImpl(
				new WiperClient2.ClientImpl(settingsOf(Checks.checkNotNull(account)), Checks.checkNotNull(config)),
				config.getComponent());

		return new WiperClient(clientComponent, config, account, app);
	}

	/**
	 * Detaches everything the constructor attached, then logs out (forever: also forgets the
	 * session's stored data).
	 */
	@Override
	public final ListenableFuture<Void> logout(boolean forever) {
		log.info("Shutting client down");

		// Detached first so no premium change reacts while the client is being torn down.
		stateHolder.hasSubscription.removeObserver(premiumObserver);

		for (WiperNotificationService service : Optional.fromNullable(this.application.notificationService.service.get()).asSet()) {
			// Removes listeners from the client the service points to, which may differ from this
			// one.
			if (service.account.isPresent()) {
				WiperClient2 client = service.account.get();
				client.chatManager.removeMessageListener(service);
				client.chatManager.wipeListeners.remove(service.listener);
				client.accountStore.removeRoomListener(service);
				client.accountStore.listeners.remove(service.listener);

				service.account = Optional.absent();
			}

			for (WiperNotificationInfo info : service.currentInfo.asSet()) {
				service.clearInfo(info);
			}
		}

		chatManager.removeMessageListener(connectionListener);

		lifecycleCallbacks.clear();

		syncScheduler.shutdown(chatManager, accountStore);

		// Unregistered only after the callbacks were cleared, just before the base logout.
		application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

		return super.logout(forever);
	}

	@Override
	public final ListenableFuture<Void> connect() {
		log.info("Client connect called");
		return super.connect();
	}

	@Override
	public final ListenableFuture<Void> disconnect() {
		log.info("Client disconnect called");
		return super.disconnect();
	}

	/** The movie catalogue of this session. */
	public final MovieManager getMovieManager() {
		return getFacade();
	}

	@Override
	public String toString() {
		return super.toString() + "(" + this.account.getLogin() + ")";
	}

	/** The account as the connection's settings: login, password, server, session and resource. */
	static ConnectionSettings settingsOf(WiperAccount account) {
		final SimpleConnectionSettings settings = new SimpleConnectionSettings(account.getLogin(), account.getPassword(),
				account.getServerUri(), account.isValidCertsRequired(), account.getSessionID(), account.getResourceID());
		if (account.getAccountID() != null) {
			settings.setAccount(account.getAccountID());
		}
		return settings;
	}

	static final class ClientExtractor implements Function<WiperClient, MovieManager> {

		@Override
		public final MovieManager apply(WiperClient input) {
			return input.getMovieManager();
		}
	}

	/**
	 * The session's client API together with the config's client component (the app's own stores
	 * of local archive flags, downloaded attachments, ...), as one client context.
	 */
	static final class ClientScopeImpl extends DelegatingComponent implements ClientContext {

		private final ClientComponent
		component;

		public ClientScopeImpl(WiperClientApi api, ClientComponent component) {
			super(api, component);
			this.component = component;
		}

		@Override
		public final ClientComponent getComponent() {
			return component;
		}
	}
}
