/*
 * Runs a Wiper API session by turning the outcomes of asynchronous requests into events on a state
 * machine that is built with this controller and started once construction ends. Login, bind, poll
 * and logout each send one request, and their callbacks run on the back-off scheduler and fire the
 * matching follow-up event. The acknowledgment from the last poll is shared state: it goes out
 * with the next poll and decides whether startSession reports a new or a restored session.
 * RequestTimeout events are delayed by an exponential back-off, and every other event resets that
 * back-off.
 */
package com.ralvera.core.connection.wiper.session;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.client.server_config.ServerConfigStorage;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventDispatcher;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.WiperServerInfo;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.account.Login;
import com.ralvera.core.protocol.request.account.Logout;
import com.ralvera.core.protocol.request.event.Bind;
import com.ralvera.core.protocol.request.event.GetNotifications;
import com.ralvera.core.struct.TAuthData;
import com.ralvera.core.struct.TServerConfig;
import com.ralvera.core.type.TAuthType;
import com.ralvera.utils.concurrent.ScheduledBackOffExecutor;

import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.Validate;
import com.ralvera.ExponentialBackOff;
import com.ralvera.SessionHandler;
import com.ralvera.UserAccountReceivedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperSessionController implements SessionHandler {
	private static final Logger log = LoggerFactory.getLogger("Wiper Connection");

	/**
	 * Set from each successful poll and sent with the next one. Null means there is no session to
	 * resume, so startSession fires CreatedNewSession; disconnect and error 109 set it back to
	 * null.
	 */
	private final AtomicReference<String> lastAcknowledgment = new AtomicReference<>();
	/**
	 * Holds the most recent login failure until getLastLoginError reads it.
	 */
	private final AtomicReference<Throwable> lastLoginError = new AtomicReference<>();

	/**
	 * Random per controller and fixed for its lifetime, with a "J-" prefix; it is sent in every
	 * Bind request.
	 */
	private final String instanceID = "J-" + UUID.randomUUID().toString();

	private final FireRequestTimeoutTask fireRequestTimeoutTask = new FireRequestTimeoutTask();
	private final ExponentialBackOff backOffTimer = new ExponentialBackOff();
	/**
	 * Built from a field initializer while the final fields assigned in the constructor are still
	 * null.
	 */
	private final WiperSessionFSM fsm = WiperSessionFSM.createStateMachine(this);

	private final WiperApiConnection apiConnection;
	private final UserProfile userProfile;
	private final EventDispatcher eventDispatcher;

	private final WiperServerInfo serverInfo;
	private final ServerConfigStorage serverConfigStorage;

	private final AdapterSyncManager syncManager;

	private final ScheduledBackOffExecutor scheduler;

	/**
	 * Keeps the latest poll so logout can cancel it if it is still running.
	 */
	private ListenableFuture<GetNotifications.Result> pendingGetNotifications;

	public WiperSessionController(
				WiperApiConnection apiConnection, UserProfile userProfile,
				EventDispatcher eventDispatcher,
				WiperServerInfo serverInfo, ServerConfigStorage serverConfigStorage,
				AdapterSyncManager syncManager,
				ListeningScheduledExecutorService scheduler) {
		this.apiConnection = Validate.notNull(apiConnection);
		this.userProfile = Validate.notNull(userProfile);
		this.eventDispatcher = Validate.notNull(eventDispatcher);

		this.serverInfo = Validate.notNull(serverInfo);
		this.serverConfigStorage = Validate.notNull(serverConfigStorage);

		this.syncManager = Validate.notNull(syncManager);

		// Besides scheduling delayed timeouts, this decorated scheduler is the executor that runs
		// every request callback below.
		this.scheduler = ScheduledBackOffExecutor.decorate(Validate.notNull(scheduler));

		// Started only after every dependency is assigned, because the machine holds a reference
		// to this controller.
		fsm.start();
	}

	/**
	 * Read-and-clear: a second call returns null unless another login has failed in between.
	 */
	public Throwable getLastLoginError() {
		return lastLoginError.getAndSet(null);
	}

	// SessionHandler methods implementation

	@Override
	public void disconnect() {
		// After this the next connect fires ConnectWithoutCookies, and the next startSession fires
		// CreatedNewSession.
		lastAcknowledgment.set(null);
		apiConnection.clearAuthToken();
	}

	@Override
	public void connect() {
		if (apiConnection.getAuthToken() == null) {
			fireEvent(WiperSessionFSM.Event.ConnectWithoutCookies);
		} else {
			fireEvent(WiperSessionFSM.Event.ConnectWithCookies);
		}
	}

	@Override
	public void startSession() {
		if (lastAcknowledgment.get() == null) {
			fireEvent(WiperSessionFSM.Event.CreatedNewSession);
		} else {
			fireEvent(WiperSessionFSM.Event.RestoredPreviousSession);
		}
	}
	
	@Override
	public void onStarted() {
		syncManager.synchronize(SyncManager.ResourceType.WiperApi);
	}

	public void markAsStable() {
		// nothing to do here
	}
	
	public void markAsUnstable() {
		// nothing to do here
	}
	
	@Override
	public void startPolling() {
		// On the first poll of a new session the acknowledgment is null.
		final GetNotifications.Request request = new GetNotifications.Request(userProfile.getSessionID());
		request.setAcknowledgment(lastAcknowledgment.get());

		pendingGetNotifications = apiConnection.executeRequest(request);

		Futures.addCallback(pendingGetNotifications, new FutureCallback<GetNotifications.Result>() {
			@Override
			public void onSuccess(GetNotifications.Result result) {
				log.debug("Got ping result: " + result);
				// Events are dispatched before the new acknowledgment is stored, then
				// GotPollingResponse lets the machine poll again.
				eventDispatcher.dispatch(result.getEvents());
				lastAcknowledgment.set(result.getAcknowledgment());

				fireEvent(WiperSessionFSM.Event.GotPollingResponse);
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Error 106 fires GotAuthRequiredError and error 109 fires SessionExpired. Any
				// other API error, including a cancelled poll such as one cancelled by logout,
				// goes through the delayed RequestTimeout path.
				if (throwable instanceof WiperApiException) {
					final int errorCode = ((WiperApiException) throwable).getError().getCode();
					if (errorCode == 106) {
						fireEvent(WiperSessionFSM.Event.GotAuthRequiredError);
					} else if (errorCode == 109) {
						// On 109 the acknowledgment is dropped so startSession reports a
						// new session next time.
						lastAcknowledgment.set(null);
						fireEvent(WiperSessionFSM.Event.SessionExpired);
					} else {
						log.error("Unhandled error exception: ", throwable);
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}
				} else if (throwable instanceof CancellationException) {
					log.debug("Get notifications request were canceled");
					fireEvent(WiperSessionFSM.Event.RequestTimeout);
				} else {
					log.warn("Got get notifications failure: ", throwable);
					fireEvent(WiperSessionFSM.Event.RequestTimeout);
				}
			}
		}, scheduler);
	}

	@Override
	public void bindSession() {
		// Binds this controller's instance ID to the profile's session ID.
		Futures.addCallback(apiConnection.executeRequest(new Bind.Request(instanceID, userProfile.getSessionID())), new FutureCallback<Bind.Result>() {

			@Override
			public void onSuccess(Bind.Result result) {
				log.debug("Got bind result: " + result);
				fireEvent(WiperSessionFSM.Event.SessionStarted);
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Error 117 fires SessionRestarted and error 106 fires GotAuthRequiredError.
				// Everything else is retried through the back-off timeout.
				if (throwable instanceof WiperApiException) {
					final int errorCode = ((WiperApiException) throwable).getError().getCode();
					if (errorCode == 117) {
						fireEvent(WiperSessionFSM.Event.SessionRestarted);
					} else if (errorCode == 106) {
						fireEvent(WiperSessionFSM.Event.GotAuthRequiredError);
					} else {
						log.error("Unhandled error exception: ", throwable);
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}
				} else {
					log.warn("Got exception", throwable);
					fireEvent(WiperSessionFSM.Event.RequestTimeout);
				}
			}
		}, scheduler);
	}

	/**
	 * Authenticates with the account ID when the profile has one, otherwise with the login name;
	 * both variants send the password as plaintext auth data.
	 */
	private Login.Request prepareLoginRequest() {
		final Login.Request loginRequest;
		if (userProfile.getAccountID() == null) {
			loginRequest = new Login.Request(TAuthType.plaintext, TAuthData.forLoginAndPassword(userProfile.getLogin(), userProfile.getPassword()));
		} else {
			loginRequest = new Login.Request(TAuthType.plaintext, TAuthData.forAccountAndPassword(userProfile.getAccountID(), userProfile.getPassword()));
		}

		return loginRequest;
	}

	@Override
	public void login() {
		final Login.Request loginRequest = prepareLoginRequest();

		Futures.addCallback(apiConnection.executeRequest(loginRequest), new FutureCallback<Login.Result>() {
			@Override
			public void onSuccess(Login.Result result) {
				// The config is stored in memory and persisted, so a later checkServerConfig can
				// reuse it without logging in.
				serverInfo.setServerConfig(result.getServerConfig());
				serverConfigStorage.put(result.getServerConfig());
				apiConnection.setServerInfo(serverInfo);

				// Dispatch event about receiving account/organization manually
				final Event event = new UserAccountReceivedEvent(result.getAccount(), result.getOrganization());
				eventDispatcher.dispatchDirectly(event);

				fireEvent(WiperSessionFSM.Event.GotServerInfo);
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Every failure is recorded for getLastLoginError. API errors fire ConnectionError
				// with no retry; other failures are retried after back-off.
				lastLoginError.set(throwable);
				if (throwable instanceof WiperApiException) {
					log.error("Failed to login due to error: ", throwable);
					fireEvent(WiperSessionFSM.Event.ConnectionError);
				} else {
					log.warn("Got exception", throwable);
					fireEvent(WiperSessionFSM.Event.RequestTimeout);
				}
			}
		}, scheduler);
	}

	@Override
	public void logout() {
		// The sync and any unfinished poll are stopped before the logout request goes out.
		syncManager.cancelSync(SyncManager.ResourceType.WiperApi);

		if (pendingGetNotifications != null && !pendingGetNotifications.isDone()) {
			pendingGetNotifications.cancel(true);
		}

		Futures.addCallback(apiConnection.executeRequest(new Logout.Request()), new FutureCallback<CommandResult>() {
			@Override
			public void onSuccess(CommandResult result) {
				fireEvent(WiperSessionFSM.Event.LoggedOut);
			}

			@Override
			public void onFailure(Throwable t) {
				log.error("Got exception while trying to logout: ", t);
				// Logout failures still end in LoggedOut, so the machine moves on either way.
				fireEvent(WiperSessionFSM.Event.LoggedOut);
			}
		}, scheduler);
	}

	@Override
	public void checkServerConfig() {
		// With a stored config this skips straight to GotServerInfo; without one it falls back to
		// ConnectWithoutCookies.
		if (readServerInfoFromStorage()) {
			fireEvent(WiperSessionFSM.Event.GotServerInfo);
		} else {
			fireEvent(WiperSessionFSM.Event.ConnectWithoutCookies);
		}
	}

	//
	// Helper methods
	//
	private boolean readServerInfoFromStorage() {
		final boolean success;

		final TServerConfig config = serverConfigStorage.get();
		if (config == null) {
			log.error("Empty server config found");
			success = false;
		} else {
			log.error("Server config detected");
			serverInfo.setServerConfig(config);
			apiConnection.setServerInfo(serverInfo);

			success = true;
		}

		return success;
	}

	/**
	 * Every event passes through here. Only RequestTimeout is deferred; any other event resets the
	 * back-off and reaches the machine at once.
	 */
	private void fireEvent(WiperSessionFSM.Event event) {
		if (event == WiperSessionFSM.Event.RequestTimeout) {
			fireRequestTimeout();
		} else {
			backOffTimer.reset();
			fsm.fire(event);
		}
	}

	private void fireRequestTimeout() {
		// The delay comes from backOffTimer, which nothing resets while timeouts keep coming, so
		// consecutive failures wait longer each time.
		scheduler.schedule(fireRequestTimeoutTask, backOffTimer);
	}

	public WiperSessionFSM getFsm() {
		return fsm;
	}

	// Task for requests timeout event (timer target object) 
	private class FireRequestTimeoutTask implements Runnable {
		@Override
		public void run() {
			// Fires on the machine directly rather than through fireEvent, so the back-off is not
			// reset by the timeout itself.
			fsm.fire(WiperSessionFSM.Event.RequestTimeout);
		}
	}
}
