/*
 * Drives a Wiper API session from a state machine: the machine calls the SessionHandler methods
 * here, each of which either fires an event at once or issues an asynchronous request whose
 * callback maps the outcome to an event. Login stores server config and account, bind syncs the
 * server clock, and polling posts received events and carries the last acknowledgment forward. API
 * error codes choose the next event; timeouts and retryable failures are re-fired after a back-off
 * delay, and unexpected errors are kept for consumeError.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import org.apache.commons.lang3.StringUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Optional;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.type.TAuthType;

import java.text.DateFormat;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public final class WiperConnectionImpl implements SessionHandler {
	
	private static final Logger logger = Loggers.getLogger("Wiper Connection", Markers.connectivity);
	
	private final WiperApiConnection            connection;
	private final ConnectionSettings            settings;
	/**
	 * Written from request callbacks and read by consumeError, so it is held in an atomic
	 * reference.
	 */
	private final AtomicReference<Throwable>    lastError             = new AtomicReference<Throwable>();
	private final EventPoster                   events;
	private final ServerUrls                    serverUrls;
	/**
	 * Fixed for the lifetime of this object, so every bind from this instance sends the same
	 * client id.
	 */
	private final String                        clientId              = "J-" + UUID.randomUUID().toString();
	private final RequestTimeoutTask            timeoutTask           = new RequestTimeoutTask();
	private final ExponentialBackOff            backoff               = new ExponentialBackOff();
	/**
	 * Created during field initialization with this object as its handler, before the constructor
	 * has assigned any dependency.
	 */
	public final WiperSessionFSM                sessionFsm            = WiperSessionFSM.createStateMachine(this);
	private final ServerConfigStorage           serverConfigStore;
	private final SyncManager                   syncManager;
	private final RepeatingExecutor             scheduler;
	
	private final OffsetUpdater                 serverTimeStore;
	
	/**
	 * The latest notification request; startPolling checks it to keep a single poll in flight and
	 * disconnect cancels it.
	 */
	private ListenableFuture<GetNotifications.Result> pendingPoll;
	
	public WiperConnectionImpl(final WiperApiConnection connection,
							   final ConnectionSettings settings,
							   final EventPoster events,
							   final ServerUrls serverUrls,
							   final ServerConfigStorage serverConfig,
							   final SyncManager syncManager,
							   final OffsetUpdater serverTime,
							   final ListeningScheduledExecutorService scheduler) {
		super();
		
		this.connection = Preconditions.checkNotNull(connection);
		this.settings = Preconditions.checkNotNull(settings);
		this.events = Preconditions.checkNotNull(events);
		this.serverUrls = Preconditions.checkNotNull(serverUrls);
		this.serverConfigStore = Preconditions.checkNotNull(serverConfig);
		this.syncManager = Preconditions.checkNotNull(syncManager);
		this.serverTimeStore = Preconditions.checkNotNull(serverTime);
		this.scheduler = RepeatingExecutor.of(Preconditions.checkNotNull(scheduler));
		
		// Started last because the machine may call back into handler methods that use the fields
		// assigned above.
		sessionFsm.start();
	}
	
	/**
	 * Maps a failure to its API error code, or -1 for anything that is not a WiperApiException;
	 * for example an IOException gives -1, which login treats as a retryable network failure.
	 */
	static int errorCodeOf(final Throwable e) {
		return e instanceof WiperApiException ? ((WiperApiException)e).getError().code : -1;
	}
	
	// Timeouts are retried later with back-off; any other event resets the back-off and goes straight to the state machine
	private void fireEvent(final WiperSessionFSM.Event event) {
		if (event == WiperSessionFSM.Event.RequestTimeout) {
			// The delayed task fires straight at the state machine rather than through this
			// method, so one timeout yields exactly one delayed event.
			scheduler.schedule(RepeatingExecutor.toCallable(timeoutTask, GeneralUtils.nullVoid), backoff.getInterval(), backoff.getTimeUnit());
		} else {
			backoff.reset();
			sessionFsm.fire(event);
		}
	}
	
	@Override
	public void disconnect()
	{
		// Dropping the acknowledgment makes the next startSession report a new session, and
		// clearing the token makes the next connect take the no-cookie path.
		serverUrls.setLastAck(null);
		connection.clearAuthToken();
		
		syncManager.stopSync(SyncManager.ResourceType.WiperApi);
		if (pendingPoll != null && !pendingPoll.isDone())
		{
			// The poll callback handles the resulting CancellationException as a timeout.
			pendingPoll.cancel(true);
		}
		
		// Persists the current server config so a later checkServerConfig can pick it up from the
		// store.
		serverConfigStore.setConfig(serverUrls.serverConfig);
	}

	@Override
	public void connect()
	{
		// The cookie path needs both an auth token and a stored account; if either is missing
		// ConnectWithoutCookies is fired.
		if (connection.getAuthToken() != null && settings.getAccountOptional().isPresent())
		{
			fireEvent(WiperSessionFSM.Event.ConnectWithCookies);
		}
		else
		{
			fireEvent(WiperSessionFSM.Event.ConnectWithoutCookies);
		}
	}

	@Override
	public void startSession()
	{
		// A stored acknowledgment means a previous session can be resumed; none means a new one
		// was created.
		if (serverUrls.getLastAck() == null)
		{
			fireEvent(WiperSessionFSM.Event.CreatedNewSession);
		}
		else
		{
			fireEvent(WiperSessionFSM.Event.RestoredPreviousSession);
		}
	}

	@Override
	public void onStarted()
	{
		logger.info("wiper api session started");

		// Sync starts only once the session has started; disconnect stops the same resource type.
		syncManager.startSync(SyncManager.ResourceType.WiperApi);
	}
	
	@Override
	public void startPolling()
	{
		// The state machine enters Binded twice on its self-transitions; one poll runs at a time.
		if (pendingPoll != null && !pendingPoll.isDone())
		{
			return;
		}
		// The last acknowledgment, null after a new or expired session, is sent with the request;
		// a successful reply replaces it with the server's value.
		final GetNotifications.Request request = new GetNotifications.Request(settings.getAuthToken());
		request.setAcknowledgment(serverUrls.getLastAck());
		
		pendingPoll = connection.executeRequest(request);
		
		Futures.addCallback(pendingPoll,
			new FutureCallback<GetNotifications.Result>()
			{
				@Override
				public void onSuccess(final GetNotifications.Result result)
				{
					logger.debug("Got ping result: " + result);

					// Events are posted before the acknowledgment is advanced and the config
					// saved, and only then does GotPollingResponse let the state machine continue.
					events.postAll(result.getEvents());
					serverUrls.setLastAck(result.getAcknowledgment());

					serverConfigStore.setConfig(serverUrls.serverConfig);

					fireEvent(WiperSessionFSM.Event.GotPollingResponse);
				}

				@Override
				public void onFailure(final Throwable t)
				{
					if (t instanceof WiperApiException)
					{
						// Only API errors are split by code; cancellations and every other failure
						// are retried as timeouts.
						switch (WiperConnectionImpl.errorCodeOf(t))
						{
							case 106: // authorization required
								fireEvent(WiperSessionFSM.Event.GotAuthRequiredError);
								break;

							case 109: // session expired
								// Clearing the acknowledgment before firing means the next
								// startSession sees no previous session and reports a new one.
								serverUrls.setLastAck(null);
								fireEvent(WiperSessionFSM.Event.SessionExpired);
								break;

							case 119: // server internal error
								logger.error("Server error: {}", GeneralUtils.describeThrowable(t));
								// Server-side errors are retried after the back-off delay like
								// timeouts instead of surfacing as connection errors.
								fireEvent(WiperSessionFSM.Event.RequestTimeout);
								break;

							default:
								logger.error("Unknown connection error: {}", GeneralUtils.describeThrowable(t));
								// Only unrecognised codes are recorded for consumeError; the
								// handled codes leave the last error untouched.
								lastError.set(t);
								fireEvent(WiperSessionFSM.Event.ConnectionError);
						}
					}
					else if (t instanceof CancellationException)
					{
						logger.debug("Get notifications request were canceled");
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}
					else
					{
						logger.warn("Got get notifications failure: ", t);
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}
				}
				
			}, scheduler);
	}

	@Override
	public void bindSession()
	{
		// Binds with this instance's fixed client id and the current auth token.
		final BindSession.Request bindRequest = new BindSession.Request(clientId, settings.getAuthToken());
		Futures.addCallback(connection.executeRequest(bindRequest),
			new FutureCallback<BindSession.Result>() {
				@Override
				public void onSuccess(final BindSession.Result result)
				{
					final BindSession.BindResultData data = result.getData();
					final Timestamp time = data.getServerDateTime();
					
					logger.debug("Got bind result. ServerTime {}", Timestamp.MILLIS_FORMAT.get().format(time.toDate()));
					
					// The server clock in milliseconds goes to the offset store before the session
					// event is fired.
					serverTimeStore.updateOffset(time.millis);
					// A session that already exists on the server counts as a restart, a new one
					// as a start.
					fireEvent(data.isSessionExists() ? WiperSessionFSM.Event.SessionRestarted : WiperSessionFSM.Event.SessionStarted);
				}

				@Override
				public void onFailure(final Throwable t)
				{
					if (t instanceof WiperApiException)
					{
						
						switch (WiperConnectionImpl.errorCodeOf(t))
						{
							case 106: // authorization required
								fireEvent(WiperSessionFSM.Event.GotAuthRequiredError);
								break;

							case 117:
								// Code 117 is handled the same as a bind that found an existing
								// session.
								fireEvent(WiperSessionFSM.Event.SessionRestarted);
								break;

							case 119: // server internal error
								logger.error("Server error exception: {}", GeneralUtils.describeThrowable(t));
								fireEvent(WiperSessionFSM.Event.RequestTimeout);
								break;
							
							case 203: // Deprecated client version used in requests
								logger.error("Used old deprecated client ver.: {}", GeneralUtils.describeThrowable(t));
								// A deprecated client version ends the session as LoggedOut
								// instead of being retried.
								fireEvent(WiperSessionFSM.Event.LoggedOut);
								break;
								
							default:
								logger.error("Unexpected connection error: {}", GeneralUtils.describeThrowable(t));
								lastError.set(t);
								fireEvent(WiperSessionFSM.Event.ConnectionError);

						}

					}
					else
					{
						logger.warn("Got some IO exception: {}", GeneralUtils.describeThrowable(t));
						// Every non-API failure, such as an IO error, is retried after the
						// back-off delay.
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}

				}
			}, scheduler);
	}
	
	@Override
	public void login()
	{
		final LoginRequests.LoginRequest request;
		final TAuthType method = TAuthType.plaintext;
		final Optional<AccountId> accountId = settings.getAccountOptional();
		final String password = settings.getPassword();
		final AuthData authData; 
		
		// Credentials use the stored account id when present; otherwise a user name containing '@'
		// is sent as a login and any other, including null, as a username, so 'ann@mail' goes as
		// login and 'ann' as username.
		if (accountId.isPresent())
		{
			authData = AuthData.builder().accountId(accountId.get()).password(password).build();
		}
		else
		{
			final String userName = settings.getUserName();
			
			if (StringUtils.contains(userName, '@'))
			{
				authData = AuthData.builder().login(userName).password(password).build();
			}
			else
			{
				authData = AuthData.builder().username(userName).password(password).build();
			}
		}
		
		request = new LoginRequests.LoginRequest(method, authData);

		Futures.addCallback(connection.executeRequest(request),
			new FutureCallback<LoginRequests.LoginResult>()
			{
				@Override
				public void onSuccess(final LoginRequests.LoginResult result) {
					// The new config is applied to serverUrls, the store and the connection, and
					// the account event is posted with postSynchronously, all before GotServerInfo
					// fires.
					serverUrls.setServerConfig(result.getServerConfig());
					serverConfigStore.setConfig(result.getServerConfig());
					connection.setServerInfo(serverUrls);
					settings.setAccount(result.getAccount().getID());
					events.postSynchronously(new UserAccountReceivedEvent(result.getAccount(), result.getOrganization()));
					fireEvent(WiperSessionFSM.Event.GotServerInfo);
				}

				@Override
				public void onFailure(final Throwable t) {
					// Every login failure is recorded, including the ones that are retried.
					lastError.set(t);
					final int errorCode = WiperConnectionImpl.errorCodeOf(t);
					// Positive codes come only from API errors, since errorCodeOf gives -1
					// otherwise; code 119 is retried, any other code becomes a connection error,
					// and non-API failures are retried.
					if (errorCode > 0)
					{
						if (errorCode == 119)
						{
							logger.error("Internal server error on login. Retrying later...");
							fireEvent(WiperSessionFSM.Event.RequestTimeout);
						}
						else
						{
							logger.error("Failed to login due to error: ", t);
							fireEvent(WiperSessionFSM.Event.ConnectionError);
						}
					}
					else
					{
						logger.warn("Got exception", t);
						fireEvent(WiperSessionFSM.Event.RequestTimeout);
					}
				}
			}, scheduler);
	}
			
	@Override
	public void logout() {
		Futures.addCallback(connection.executeRequest(new LogoutRequests.LogoutRequest()),
			new FutureCallback<CommandResult>()
			{
				@Override
				public void onSuccess(final CommandResult result)
				{
					// Logout ends in LoggedOut whether or not the request succeeds, so a failed
					// request cannot keep the session from leaving.
					fireEvent(WiperSessionFSM.Event.LoggedOut);
				}

				@Override
				public void onFailure(final Throwable t)
				{
					logger.error("Got exception while trying to logout: ", t);
					fireEvent(WiperSessionFSM.Event.LoggedOut);
				}
				
			}, scheduler);
	}
	
	@Override
	public void checkServerConfig()
	{
		final ServerConfig serverConfig;
		
		// Takes the first stored config in the map's iteration order, so with several entries the
		// choice follows that order; an empty map leads to ConnectWithoutCookies.
		if (serverConfigStore.map.size() > 0)
		{
			serverConfig = serverConfigStore.map.values().iterator().next();
		}
		else
		{
			serverConfig = null;
		}
		
		boolean hasServerConfig = false;
		if (serverConfig == null)
		{
			logger.error("Empty server config found");
		}
		else
		{
			logger.error("Server config detected");
			// Applied to serverUrls and the connection before GotServerInfo fires, as in a
			// successful login.
			serverUrls.setServerConfig(serverConfig);
			connection.setServerInfo(serverUrls);
			hasServerConfig = true;
		}
		
		if (hasServerConfig)
		{
			fireEvent(WiperSessionFSM.Event.GotServerInfo);
		}
		else
		{
			fireEvent(WiperSessionFSM.Event.ConnectWithoutCookies);
		}
	}
	
    /**
     * Returns the last connection error and clears it
     * 
     * @return the last connection error, or <b>null</b>
     */
    public Throwable consumeError() {
    	// getAndSet makes read-and-clear one atomic step, so two callers never receive the same
    	// error.
    	return lastError.getAndSet(null);
    }
    
    /**
     * Fires straight at the state machine, bypassing fireEvent, so a scheduled timeout is not
     * rescheduled and does not reset the back-off.
     */
    final class RequestTimeoutTask implements Runnable {

		@Override
		public void run() { sessionFsm.fire(WiperSessionFSM.Event.RequestTimeout); }
		
	}

}
