package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Function;
import android.app.Activity;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to client services related to currently logged-in user account.
 * 
 */
public class WiperClient extends CallsController {

	private static final Logger
	log = LoggerFactory.getLogger(WiperClient.class);

	public static final Function<WiperClient, MovieManager>
	componentFunction = new ClientExtractor();

	private final UserGuiding lifecycleCallbacks = new UserGuiding();
	public final Runnable reconnectTask = new ReconnectTask();
	private final Supplier<ClientScope> componentSupplier
	= Suppliers.a(new ClientSupplier());

	public final ChatDataSource
	walletStore;

	public final ScreenshotNotifier
	messageSender;
	public final AttachmentDownloader
	syncScheduler;

	public final ContactArchive
	mediaSync;
	public final RoomArchive
	contactSync;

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
	private WiperClient(ClientContext clientComponent,
			ClientConfig clientConfig,
			WiperAccount account,
			WiperApplication app,
			WalletContext walletContext) {
		super(clientComponent, clientConfig, app);

		this.account = Checks.checkNotNull(account);
		this.application = Checks.checkNotNull(app);

		this.walletStore = new ChatDataSource(app, clientComponent, chatManager, walletContext, executor);

		messageSender = new ScreenshotNotifier(clientComponent);

		final AttachmentMover mover = moverHolder.mover;
		final SaveToGalleryFunction saver = new SaveToGalleryFunction(this.application);
		// Wraps the existing mover so every moved attachment also passes through the gallery saver
		// afterwards.
		mover.mover = FunctionCombinators.compose(mover.mover, Checks.checkNotNull(saver));

		syncScheduler = new AttachmentDownloader(
				chatManager,
				accountStore,
				moverHolder,
				clientComponent.getComponent(),
				appContext.getSettings());

		mediaSync = new ContactArchive(contactSource, chatManager, clientComponent.getComponent());
		contactSync = new RoomArchive(accountStore, clientComponent.getComponent());

		connectionListener = new ChatStateListener(this.application.bootstrapper);

		// Registered before the away controller is added so the controller receives later activity
		// callbacks.
		this.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

		AwayPresenceController awayController = new AwayPresenceController(services.presenceStore);
		lifecycleCallbacks.addCallback(awayController);

		// Sets initial presence: online if an activity is already in front, otherwise away.
		Optional<Activity> current = lifecycleCallbacks.currentActivity;
		if (current.isPresent()) {
			awayController.restoreOnline(current.get());
		} else {
			awayController.setAwayIfOnline();
		}

		stateHolder = new SubscriptionManager(
				clientComponent,
				storeHolder.billingStore,
				new InAppBillingClient(this.application));
		premiumObserver = new PremiumStatusObserver(this.application, this);

		chatManager.addMessageListener(connectionListener);

		// Attaches the running notification service to this client; shutdown detaches it through
		// service.account.
		for (WiperNotificationService service : Optional.fromNullable(this.application.notificationService.service.get()).asSet()) {
			service.account = Optional.of(this);
			chatManager.addMessageListener(service);
			chatManager.addMessageListener(service.listener);
			accountStore.addStateListener(service);
			accountStore.listeners.add(service.listener);
		}

		// Reports the wallet state once now, then again on every change through the observer
		// below.
		ErrorReporter.report("Have wallet", walletStore.walletObservable.get());

		walletStore.walletObservable.addObserver(new Observer<WalletManager>() {
			@Override
			public final void onChanged(WalletManager value) {
				ErrorReporter.report("Have wallet", value.getWallet());
			}
		});

		// Added last so the premium observer only fires once the rest of the client is wired.
		stateHolder.hasSubscription.addObserver(premiumObserver);

		for (CallController3 signalling : callController.asSet()) {
			signalling.setEventListener(Optional.of(new CallStatsReporter()));
		}
	}

	public static WiperClient create(final WiperAccount account,
			final ClientConfig config,
			final WiperApplication app) {
		final ClientContext clientComponent = new ClientScopeImpl(
				new WiperClient2.ClientImpl(Checks.checkNotNull(account), Checks.checkNotNull(config)),
				config.getComponent());

		return new WiperClient(clientComponent, config, account, app, new WalletContext(clientComponent.getComponent()));
	}

	@Override
	public final AsyncResult<Void> clearCache() {
		log.info("Clearing cache...");

		return super.clearCache();
	}

	@Override
	public final AsyncResult<Void> shutdown(boolean About) {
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
				client.accountStore.state.listeners.remove(service);
				client.accountStore.listeners.remove(service.listener);

				service.account = Optional.absent();
			}

			service.clearInfo();
		}

		chatManager.removeMessageListener(connectionListener);

		lifecycleCallbacks.clear();

		AttachmentDownloader downloader = this.syncScheduler;
		chatManager.removeMessageListener(downloader.messageListener);
		downloader.settings.getObservable().removeObserver(downloader);
		syncScheduler.wipeAll();
		// Cancels a pending download with interruption and clears it so it cannot be cancelled
		// twice.
		if (syncScheduler.pendingTask.isPresent()) {
			syncScheduler.pendingTask.get().cancel(true);
			syncScheduler.pendingTask = Optional.absent();
		}

		// Unregistered only after the callbacks were cleared, just before the base shutdown.
		application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

		return super.shutdown(About);
	}

	@Override
	public final AsyncResult<Void> connect() {
		log.info("Client connect called");
		return super.connect();
	}

	@Override
	public final AsyncResult<Void> disconnect() {
		log.info("Client disconnect called");
		return super.disconnect();
	}

	@Override
	public final MovieManager getMovieManager() {
		// The supplier decides whether a new scope is built per call; ReconnectTask relies on this
		// call.
		return componentSupplier.get();
	}

	@Override
	public String toString() {
		return super.toString() + "("
				+ this.account.getUsername()
				+ ", state = " + appContext.getEnvironment().getState().getValue() + ")";
	}

	final class ClientSupplier implements Supplier<ClientScope> {

		@Override
		public final ClientScope get() {
			return new ClientScope(appContext, sessionProvider);
		}

	}

	final class ReconnectTask implements Runnable {

		@Override
		public final void run() {
			// Result is discarded; the call is made only for the supplier's side effect.
			getMovieManager();
		}

	}

	static final class ClientExtractor implements Function<WiperClient, MovieManager> {

		@Override
		public final MovieManager apply(WiperClient input) {
			return input.getMovieManager();
		}
	}

	/**
	 * Exposes the same client component as component, scope component and client store.
	 */
	static final class ClientScopeImpl extends DelegatingComponent implements ClientContext {

		private final ClientComponent
		component;

		public ClientScopeImpl(AppContext appContext, ClientComponent component) {
			super(appContext, component);
			this.component = component;
		}

		@Override
		public final ClientComponent getComponent() {
			return component;
		}

		@Override
		public final ComponentBase getScopeComponent() {
			return component;
		}

		@Override
		public final ClientStore getClientStore() {
			return component;
		}
	}
}
