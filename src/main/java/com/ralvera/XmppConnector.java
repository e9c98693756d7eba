/*
 * Front end for XMPP connectivity. The constructor builds the connection pipeline once, and the
 * work then runs on two single daemon threads. connectWith gets a connection from
 * XmppConnectionManager, keyed by URI and domain, and runs ConnectTask on the connect thread,
 * reusing any connect still in progress. On success, CloseNotifier tells listeners the connection
 * is authenticated. executeTask runs ExecuteAfterAuthTask on the other thread, so requests can
 * wait for a login in progress. shutdown cancels an unfinished connect, then tears down the
 * connection on the connect thread and notifies listeners.
 */
package com.ralvera;

import org.apache.commons.lang3.reflect.FieldUtils;
import com.ralvera.core.connection.AuthToken;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.ServerInfo;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppConnector implements XmppConnectionHandler, ServerConnector 
{
    /**
     * Shared by all instances, so each connector gets a distinct number in its logger name.
     */
    private static final IdGenerator2 idSequence = new IdGenerator2();

    static {
        // Runs once at class load, so Smack providers are registered before any connector builds a
        // connection.
        Logger logger = LoggerFactory.getLogger(XmppConnector.class);

        logger.debug("Initializing SMACK library...");
        SmackProviderRegistry.registerProviders();
        logger.debug("SMACK initialized!");
    }

    final Logger logger = Loggers.getLogger("XMPP Connector #" + idSequence.getNextID(), Markers.connectivity);

    /**
     * Connects and shutdowns share this one thread, so they run one at a time in submission order;
     * a shutdown queued after a connect waits for it.
     */
    private final ListeningExecutorService connectExecutor = BackgroundExecutors.wrap(Executors.newSingleThreadExecutor(NamedThreadFactory.createDaemon("XMPP Connector", true)));
    /**
     * Requests use a separate thread. A request blocked waiting for authentication holds up later
     * requests, but not the connect it is waiting on.
     */
    private final ListeningExecutorService executor = BackgroundExecutors.wrap(Executors.newSingleThreadExecutor(NamedThreadFactory.createDaemon("XMPP Executor", true)));

    final String resource;
    final FallbackSupplier<Presence> presenceSupplier;
    /**
     * Copy-on-write, so listeners can be added while another thread iterates to notify them.
     * Adding the same listener twice keeps one entry.
     */
    final Set<ConnectionListener2> listeners = new CopyOnWriteArraySet<>();
    
    private final Set<Object> pendingStanzas = new CopyOnWriteArraySet<>();
    final XmppConnectionManager connectionManager;
    /**
     * Guarded by this. While it exists and is not done, connectWith returns it instead of starting
     * another connect.
     */
    private ListenableFuture<Void> pendingConnect;
    
    private final CloseNotifier resultHandler = new CloseNotifier();
    /**
     * The last connection announced through onConnectionOpened, so each new connection object is
     * announced only once.
     */
    private XMPPConnection currentConnection;

    /**
     * Run by reconnectAction after a failed ping; while absent, a ping failure does nothing beyond
     * logging.
     */
    Optional<Runnable> shutdownHook = Optional.absent();


    public XmppConnector() 
    {
        // A random resource gives each default connector its own. Events go to NoopEventListener,
        // and the default socket factory is used.
        this("WIPER-" + UUID.randomUUID().toString());
    }

    private XmppConnector(String theResource) 
    {
        this(new NoopEventListener(), theResource, true);
    }
    
    
    public XmppConnector(
        EventPoster eventPoster, 
        final String theResource,
        boolean useDefaultSocketFactory) 
    {
        this.resource = Preconditions.checkNotBlank(theResource);

        EventPoster events = Preconditions.checkNotNull(eventPoster);
        StanzaDispatcher stanzaDispatcher = new StanzaDispatcher(events);
        RosterRequestRouter rosterHandler = new RosterRequestRouter(events);
        
        this.presenceSupplier = new FallbackSupplier<>(Suppliers.ofInstance(new Presence(Presence.Type.available)));

        // Shared configuration for the TCP and BOSH connection factories
        DefaultConnectionConfigurator connectionConfigurator = new DefaultConnectionConfigurator(useDefaultSocketFactory);

        // Factories are chosen by URI scheme: TCP schemes go to the TCP factory and HTTP schemes
        // to BOSH.
        ConnectionFactory xmppFactory = new XmppTcpConnectionFactory(connectionConfigurator);
        ConnectionFactory boshFactory = new BoshConnectionFactory(connectionConfigurator);
        
        ConnectionFactoryRegistry factories = new ConnectionFactoryRegistry();
        factories.registerFactory(XmppTcpConnectionFactory.schemes, xmppFactory);
        factories.registerFactory(BoshConnectionFactory.httpSchemes, boshFactory);

        // Every connection built gets the stanza dispatcher, roster handler and receipt responder
        // attached.
        ConnectionFactory connectionFactory = new DecoratingConnectionFactory(factories, stanzaDispatcher, rosterHandler);
        StanzaTracker ackListener = new StanzaTracker();

        // shutdownHook is read when the ping fails, so a hook set after construction still takes
        // effect.
        Runnable reconnectAction = new Runnable() {
            @Override
            public final void run() {
                for (Runnable runnable : shutdownHook.asSet()) {
                    runnable.run();
                }
            }
        };

        this.connectionManager = new XmppConnectionManager(connectionFactory, ackListener, reconnectAction);
    }
    
    
    @SneakyThrows
    static Optional<String> getRemoteAddress(XMPPConnection connection) 
    {
        if (connection instanceof XMPPTCPConnection) {
            if (connection == null) {
                throw new IllegalArgumentException("target object must not be null");
            }
            Class<?> connectionClass = connection.getClass();
            Field field = FieldUtils.getField(connectionClass, "socket", true);
            if (field == null) {
                throw new IllegalArgumentException("Cannot locate field socket on " + connectionClass);
            }
            if (field == null) {
                throw new IllegalArgumentException("The field must not be null");
            }
            field.setAccessible(true);
            Socket socket = (Socket)field.get(connection);
            return Optional.fromNullable(socket.getInetAddress().getHostAddress());
        } else {
            return Optional.absent();
        }
    }
    
    
    /**
     * Only TCP connections can resume a stream. Any other type, and null, counts as not resumed.
     */
    static boolean isStreamResumed(XMPPConnection connection) 
    {
        return 
            connection instanceof XMPPTCPConnection
        ?
            ((XMPPTCPConnection)connection).streamWasResumed()
        :
            false;        
    }
    
    
    /**
     * instantShutdown drops a TCP connection without a closing exchange. If it still reports
     * connected, the connected flag is set to false by reflection, so isConnected returns false
     * afterwards. Other connection types get a normal disconnect.
     */
    void forceDisconnect(AbstractXMPPConnection connection) 
    {
        if (connection instanceof XMPPTCPConnection) {
            XMPPTCPConnection tcpConnection = ((XMPPTCPConnection)connection);
            tcpConnection.instantShutdown();
            
            if (tcpConnection.isConnected()) {
                try {
                    logger.debug("Hack disconnecting...");
                    Boolean disconnected = false;
                    if (tcpConnection == null) {
                        throw new IllegalArgumentException("target object must not be null");
                    }
                    Class<?> connectionClass = tcpConnection.getClass();
                    Field field = FieldUtils.getField(connectionClass, "connected", true);
                    if (field == null) {
                        throw new IllegalArgumentException("Cannot locate declared field " + connectionClass.getName() + ".connected");
                    }
                    if (field == null) {
                        throw new IllegalArgumentException("The field must not be null");
                    }
                    field.setAccessible(true);
                    // Force the connected flag off so the connection reports itself as closed
                    field.set(tcpConnection, disconnected);
                } catch (IllegalAccessException ex) {
                    logger.debug("Hack disconnect failed ", ex);
                }
            }            
        } else {
            connection.disconnect();
        }

    }
    
    
    @Override
    public final <T> ListenableFuture<T> executeTask(ConnectionTask<T> task) 
    {
        // submit yields a future whose value is the task's own future. flatten turns that into the
        // single future the caller receives, which also fails if ExecuteAfterAuthTask throws.
        ListenableFuture result = 
            executor.submit(new ExecuteAfterAuthTask(this, task));
        
        return Futures.flatten(result); 
    }


    @Override
    public final ListenableFuture<Void> connectWith(ServerInfo info, AuthToken authToken)
    {
        synchronized (this) {
            // While a connect is unfinished, later calls share its future and their arguments are
            // ignored.
            if ((pendingConnect == null) || pendingConnect.isDone()) {
                URI uri = info.getXmppUrl();
                String domain = info.getDomain();

                logger.debug("Starting connection to {}...", uri);
                AbstractXMPPConnection connection = connectionManager.getOrCreateConnection(uri, domain); 
                
                ListenableFuture task;
                // Both failure branches still set pendingConnect to a future that is already done,
                // so the next call can try again.
                if (connection == null) {
                    logger.error("Can't create connection for uri {}", uri);
                    
                    task = Futures.immediateFailedFuture(
                        new SmackException.ConnectionException(Exceptions.unsupported("STUB!")));
                    
                } else if (authToken == null) {
                    task = Futures.immediateFailedFuture(
                        new SmackException.ConnectionException(Exceptions.unsupported("No auth token provided")));                    
                    
                } else {
                    // onConnectionOpened fires only when the manager returns a different object
                    // from last time, for example after the URI or domain changed.
                    if (this.currentConnection != connection) {
                        this.currentConnection = connection;
                        
                        for (ConnectionListener2 listener : listeners) {
                            listener.onConnectionOpened(connection);
                        }
                    }

                    logger.debug("Connection to {} created... now connecting...", uri);
                    task = connectExecutor.submit(new ConnectTask(this, connection, uri, authToken));
                }
                
                // transform runs CloseNotifier only on success. A failure passes through to the
                // caller unchanged.
                pendingConnect = Futures.transform(task, resultHandler);
            }
            
            return pendingConnect;
        }
    }


    @Override
    public final void addPresenceListener(Supplier<Presence> thePresenceSupplier)
    {
        // A null supplier becomes absent.
        this.presenceSupplier.fallback = Optional.fromNullable(thePresenceSupplier);
    }


    @Override
    public final void addConnectionListener(ConnectionListener2 listener)
    {
        listeners.add(listener);
    }


    @Override
    public final boolean isBusy()
    {
        // With no connection, or one that did not resume its stream, this is false.
        XMPPConnection connection = connectionManager.getConnection();
        return isStreamResumed(connection);
    }
    
    
    @Override
    public final ListenableFuture<Void> shutdown()
    {
        // The connection is read before cancelling, so teardown acts on the connection that is
        // current when shutdown is called.
        final AbstractXMPPConnection connection = connectionManager.getConnection();
        
        synchronized (this) {
            if ((pendingConnect != null) && !pendingConnect.isDone()) {
                // cancel(true) may interrupt the connect thread. The teardown below is queued on
                // that same thread, so it runs after the connect ends.
                pendingConnect.cancel(true);
            }
        }

        Callable<Void> task = new Callable<Void>() {
            @Override
            public final Void call() {
                if ((connection != null) && connection.isConnected()) {
                    try {
                        forceDisconnect(connection);

                        for (ConnectionListener2 listener : listeners) {
                            listener.onConnectionClosed(connection);
                        }
                        
                    } catch (Exception ex) {
                        logger.error("Failure while trying to close connection: ", ex);                    
                    }
                } 
                
                return GeneralUtils.nullVoid;
            }
        };
        
        return connectExecutor.submit(task);
    }


    /**
     * Success step of connectWith: it receives the connection returned by ConnectTask and calls
     * onAuthenticated on each listener.
     */
    final class CloseNotifier implements Function<Object, Object> {

        @Override
        public final Object apply(Object connection)
        {
            for (ConnectionListener2 listener : listeners) {
                listener.onAuthenticated((XMPPConnection)connection);
            }
            return GeneralUtils.nullVoid;
        }
        
    }


    /**
     * XmppConnectionManager registers this as the listener for stanzas the server acknowledges on
     * TCP connections.
     */
    final class StanzaTracker implements StanzaListener {

        @Override
        public final void processPacket(Stanza stanza)
        {
            for (Object handle : pendingStanzas) {   
            }
        }
    }


    /**
     * Wraps the scheme registry so that each connection it returns already has the stanza
     * dispatcher, a roster handler bound to that connection, and a receipt responder.
     * XmppConnectionManager applies its own settings after this.
     */
    static final class DecoratingConnectionFactory implements ConnectionFactory {
        private final ConnectionFactory delegate;
        private final StanzaDispatcher sessionListener;
        private final RosterRequestRouter rosterHandler;


        public DecoratingConnectionFactory(
            ConnectionFactory delegate,
            StanzaDispatcher sessionListener, 
            RosterRequestRouter rosterHandler)
        {
            this.delegate = delegate;
            this.sessionListener = sessionListener;
            this.rosterHandler = rosterHandler;
        }


        @Override
        public final AbstractXMPPConnection createConnection(URI uri, String domain) 
        {
            AbstractXMPPConnection connection = delegate.createConnection(uri, domain);

            // Register session handler FIRST    
            connection.addSyncStanzaListener(sessionListener, null);
            // The inner handler shares the router's EventPoster but checks senders against this
            // connection's service name and user.
            connection.registerIQRequestHandler(rosterHandler.new RosterRequestHandler(connection));
            ReceiptResponder.attach(connection);

            return connection;
        }
        
    }
    
    
    /**
     * Discards every event; the no-argument constructor uses it.
     */
    final static class NoopEventListener implements EventPoster {

        @Override
        public void post(Event event) 
        { }


        @Override
        public void postAll(Collection<? extends Event> events)
        { }


        @Override
        public void postSynchronously(Event event)
        { }
                
    }
    
}
