/*
 * Holds at most one live Smack XMPP connection in an atomic slot and runs requests against it on a
 * fixed pool of three named threads. connect gets a connection from an aggregated factory that
 * registers socket and BOSH sub-factories under their schemas. On the pool it then closes any
 * previous connection, connects, logs in with a token built from the auth token and synchronizes
 * server time. It publishes the connection and notifies backend listeners only if the slot is
 * still empty. disconnect empties the slot and closes the connection on the pool, and the
 * server-time methods delegate to an inner supplier resynced on each login.
 */
package com.ralvera.core.connection.xmpp;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.util.concurrent.Futures.immediateFailedFuture;
import static com.ralvera.utils.CodeStyle.noop;
import static org.apache.commons.lang3.reflect.FieldUtils.readField;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.connection.AuthToken;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventDispatcher;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.XmppConnectionController;
import com.ralvera.core.connection.xmpp.smack.SASLXSignedCookieMechanism;
import com.ralvera.core.connection.xmpp.smack.SmackInitializer;
import com.ralvera.core.connection.xmpp.smack.connection.AggregatedConnectionFactory;
import com.ralvera.core.connection.xmpp.smack.connection.BOSHConnectionFactory;
import com.ralvera.core.connection.xmpp.smack.connection.ConnectionFactory;
import com.ralvera.core.connection.xmpp.smack.connection.SocketConnectionFactory;
import com.ralvera.core.connection.xmpp.smack.connection.UnisonConnectionConfigurationTuner;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.Futures;
import com.ralvera.NamedThreadFactory;
import com.ralvera.XmppConnectionHandler;

public class SmackXmppConnection
		implements ServerTimeSupplier, XmppConnection, XmppConnectionController {

	//
	// Internals
	//
	private static final Logger log = LoggerFactory.getLogger("XMPP");

	//
	// Static initializer
	//
	static {
		// Runs once when the class loads, before any instance can build a connection.
		log.debug("Initializing SMACK library...");
		
		SmackInitializer.initialize();
		
		log.debug("SMACK initialized!");
	}
	
	//
	// Fields
	//
	private final ListeningExecutorService executor =
							MoreExecutors.listeningDecorator(
								Executors.newFixedThreadPool(3, NamedThreadFactory.createNamed("XMPP Executor")));
	
	/**
	 * Resynchronized on every successful login inside connect.
	 */
	private final SmackServerTimeSupplier serverTimeSupplier = new SmackServerTimeSupplier();
	/**
	 * Null while nothing is connected. getAndSet and compareAndSet keep at most one connection
	 * published.
	 */
	private final AtomicReference<AbstractXMPPConnection> backend = new AtomicReference<>();
	/**
	 * A copy-on-write set lets listeners be added or removed while a notification loop is
	 * iterating; duplicate listeners are ignored.
	 */
	private final Set<BackendListener> backendListeners = Sets.newCopyOnWriteArraySet();
	
	private final SmackXmppConnectionEventListener eventListener;

	private final String resourceID;
	private final ConnectionFactory connectionFactory;

	//
	// Constructors
	//
	public SmackXmppConnection(EventDispatcher eventDispatcher, String resourceID, boolean autoReconnect, boolean secure) {
		// The listener wraps the dispatcher and is attached as a packet listener to each new
		// connection.
		this.eventListener = new SmackXmppConnectionEventListener(Validate.notNull(eventDispatcher));
		this.resourceID = Validate.notBlank(resourceID);

		this.connectionFactory = createConnectionFactory(autoReconnect, secure);
	}

	public SmackXmppConnection() {
		// Defaults to no auto-reconnect and secure mode.
		this(false, true);
	}

	public SmackXmppConnection(boolean autoReconnect, boolean secure) {
		// Each such instance gets its own resource ID, "UNISON-" plus a random UUID.
		this("UNISON-" + UUID.randomUUID().toString(), autoReconnect, secure);
	}

	/**
	 * Uses a dispatcher whose three methods do nothing, so incoming events are dropped.
	 */
	public SmackXmppConnection(String resourceID, boolean autoReconnect, boolean secure) {
		this(new EventDispatcherStub(), resourceID, autoReconnect, secure);
	}

	//
	// Public API
	//
	public AbstractXMPPConnection getBackend() {
		return backend.get();
	}

	@Override
	public <T> ListenableFuture<T> executeRequest(final Request<T> request) {
		return executor.submit(new Callable<T>() {
			@Override
			public T call() throws XMPPException, SmackException {
				// The connection is read when the task runs, not when it is submitted, so an empty
				// slot fails the future with IllegalStateException.
				final AbstractXMPPConnection connection = getBackend();

				if (connection == null) {
					throw new IllegalStateException("No active connection");
				} else {
					return request.execute(connection);
				}
			}
		});
	}

	@Override
	public <T> ListenableFuture<T> executeRequest(final XmppConnectionHandler.ConnectionTask<T> task) {
		return Futures.dereference(executor.submit(new Callable<ListenableFuture<T>>() {
			@Override
			public ListenableFuture<T> call() {
				final AbstractXMPPConnection connection = getBackend();

				// Fails as a request does while no connection is established.
				if (connection == null) {
					throw new IllegalStateException("No active connection");
				} else {
					// The task returns its own future, which is nested in the executor's future
					// and passed to Futures.dereference.
					return task.execute(connection);
				}
			}
		}));
	}

	@Override
	public void addBackendListener(BackendListener listener) {
		backendListeners.add(listener);
	}

	@Override
	public void removeBackendListener(BackendListener listener) {
		backendListeners.remove(listener);
	}

	//
	// XmppConnectionController interface
	//
	@Override
	public ListenableFuture<Boolean> connect(final ServerInfo serverInfo, final AuthToken authToken) {
		ListenableFuture<Boolean> result;

		try {
			final URI xmppServerUri = serverInfo.getXmppUrl();
			// A null result is reported through a failed future rather than thrown. Exceptions
			// from building the URI or the connection also become failed futures.
			final AbstractXMPPConnection connection = connectionFactory.createConnection(xmppServerUri, serverInfo.getDomain());

			if (connection == null) {
				log.debug("Can't create connection for uri {}", xmppServerUri);
				result = immediateFailedFuture(new SmackException("Can't connect to server"));
			} else {
				// disconnect old connection if any
				result = executor.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws XMPPException, SmackException, IOException {
						// Between this step and publication the slot is empty, so requests issued
						// meanwhile fail with "No active connection".
						disconnect(backend.getAndSet(null));

						// Attached before connecting, so packets that arrive during login already
						// reach the dispatcher.
						connection.addPacketListener(eventListener, null);

						log.debug("Connecting to {}...", xmppServerUri);
						try {
							connection.connect();
							log.debug("Connected to server with IP: {}", getConnectionIP(connection).or("<?UNKNOWN?>"));

							final String token = SASLXSignedCookieMechanism.createPasswordToken(authToken);
							log.debug("Logging in with auth token");
							// The signed auth token alone identifies the user; the username is a fixed
							// placeholder (Smack 4.1 refuses an empty one).
							connection.login("<no-username>", token, resourceID);

							log.debug("Connected to {}!", xmppServerUri);

							serverTimeSupplier.sync(connection);
							log.debug("{} server time synchronized {}", xmppServerUri, serverTimeSupplier.get());
						} catch (Exception ex) {
							// A failure in connect, login or time sync closes this connection and
							// rethrows, failing the future while the slot stays empty.
							disconnect(connection);
							throw ex;
						}
						
						final Boolean connected;

						// The connection is published only if no other connection filled the slot
						// meanwhile. Otherwise it is closed and the future yields false, not an
						// error.
						if (backend.compareAndSet(null, connection)) {
							onBackendConnected(connection);
							connected = true;
						} else {
							disconnect(connection);
							connected = false;
						}

						return connected;
					}
				});
			}
		} catch (Exception ex) {
			result = immediateFailedFuture(ex);
		}

		return result;
	}

	@Override
	public ListenableFuture<Boolean> disconnect() {
		// The slot is cleared on the caller's thread, so new requests fail at once. Listeners are
		// notified on the pool even when nothing was connected, and they receive null then.
		final AbstractXMPPConnection backend = this.backend.getAndSet(null);

		return executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				onBackendDisconnected(backend);
				disconnect(backend);
				return true;
			}
		});
	}

	//
	// Internals
	//
	private void onBackendConnected(AbstractXMPPConnection backend) {
		for (BackendListener listener : backendListeners) {
			listener.onConnectionEstablished(backend);
		}
	}

	public void onBackendDisconnected(AbstractXMPPConnection backend) {
		for (BackendListener listener : backendListeners) {
			listener.onConnectionClosed(backend);
		}
	}

	/**
	 * Accepts null and logs close failures instead of throwing, so cleanup paths cannot fail.
	 */
	private static void disconnect(AbstractXMPPConnection connection) {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception ex) {
				log.error("Failure while trying to close connection: ", ex);
			}
		}
	}

	//
	// Utility methods
	//
	private static ConnectionFactory createConnectionFactory(boolean autoReconnect, boolean secure) {
		// One tuner is shared by both sub-factories, so socket and BOSH connections get the same
		// reconnect and security settings.
		final UnisonConnectionConfigurationTuner tuner = new UnisonConnectionConfigurationTuner(autoReconnect, secure);

		final SocketConnectionFactory socketConnectionFactory = new SocketConnectionFactory(tuner);
		final BOSHConnectionFactory boshConnectionFactory = new BOSHConnectionFactory(tuner);
		
		final AggregatedConnectionFactory factory = new AggregatedConnectionFactory();
		factory.registerSubFactory(SocketConnectionFactory.SCHEMAS, socketConnectionFactory);
		factory.registerSubFactory(BOSHConnectionFactory.SCHEMAS, boshConnectionFactory);
		
		return factory;
	}

	@SneakyThrows
	private static Optional<String> getConnectionIP(AbstractXMPPConnection connection) {
		final Optional<String> ipAddress;

		if (connection instanceof XMPPTCPConnection) {
			// Reads the private "socket" field by reflection. Non-TCP connections yield absent,
			// and @SneakyThrows rethrows reflection failures unchecked, which connect treats as a
			// failed connection.
			final Socket socket = (Socket) readField(connection, "socket", true);
			ipAddress = fromNullable(socket.getInetAddress().getHostAddress());
		} else {
			ipAddress = absent();
		}

		return ipAddress;
	}

	//
	// ServerTimeSupplier methods
	//
	@Override
	public long get() {
		// Each of the five time methods delegates to the inner supplier.
		return serverTimeSupplier.get();
	}

	@Override
	public long getDiffMillis() {
		return serverTimeSupplier.getDiffMillis();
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

	//
	// Internal classes
	//

	private static class EventDispatcherStub implements EventDispatcher {
		@Override
		public void dispatch(Collection<? extends Event> events) {
			noop(); // do nothing here
		}

		@Override
		public void dispatch(Event event) {
			noop(); // do nothing here
		}

		@Override
		public void dispatchDirectly(Event event) {
			noop(); // do nothing here
		}
	}
}
