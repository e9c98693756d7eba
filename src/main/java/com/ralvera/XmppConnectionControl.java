/*
 * Drives connecting and disconnecting for an XMPP session as the controller of an XmppSlaveFSM.
 * scheduleConnect runs a connect attempt after a back-off delay, using the server info and auth
 * token as they are when the attempt runs. The delay is reset after a successful scheduled connect
 * or when the network monitor reports connectivity. startSync and disconnect start and stop XMPP
 * sync through SyncManager, and disconnect also shuts the connector down.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.slf4j.Logger;

/** xmpp session control */
public abstract class XmppConnectionControl implements XmppSlaveFSM.Controller {
    protected static final Logger log = Loggers.getLogger("XMPP CTRL", Markers.connectivity);

    private final WiperApiConnection connection;
    private final ServerConnector connector;
    private final RepeatingExecutor scheduler;
    protected final SyncManager syncManager;
    private final ConnectivityState networkMonitor;

    /**
     * Reset from two places: a successful scheduled connect and a network update that reports a
     * connection.
     */
    private final ExponentialBackOff backoff;

    private final ConnectAttempt connectAttempt = new ConnectAttempt();
    private final ScheduledConnectCallback scheduledCallback = new ScheduledConnectCallback();

    public XmppConnectionControl(
            WiperApiConnection connection, ServerConnector connector, SyncManager syncManager,
            ConnectivityState monitor, ListeningScheduledExecutorService handle
    ) {
        // Reconnect delays start at 500 ms and grow by 1.5 each time up to 60 s, with a jitter of
        // 0.5 (ExponentialBackOff's defaults).
        this.backoff = new ExponentialBackOff();
        this.connection = Checks.notNull(connection);
        this.connector = Checks.notNull(connector);
        this.syncManager = Checks.notNull(syncManager);
        this.scheduler = RepeatingExecutor.of(Checks.notNull(handle));
        this.networkMonitor = Checks.notNull(monitor);
        // The observer is registered in the constructor, so network updates can reset the backoff
        // as soon as the monitor reports them.
        monitor.addObserver(new ConnectionStateObserver());
    }

    @Override
    public final void startSync() {
        // A busy connector selects the resume sync type; otherwise the plain XMPP type is used.
        if (connector.isBusy()) {
            syncManager.startSync(SyncManager.ResourceType.XmppResume);
        } else {
            syncManager.startSync(SyncManager.ResourceType.Xmpp);
        }
    }

    @Override
    public final ListenableFuture<Void> scheduleConnect() {
        // With no network the call fails at once with NotConnectedException and schedules nothing.
        if (!networkMonitor.isConnected()) {
            return Futures.failed(new SmackException.NotConnectedException());
        }

        long interval = backoff.getInterval();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        log.debug("Scheduled connecting at {} {}", interval, timeUnit);
        // The scheduled task itself returns a future, and dereference flattens the two: the
        // returned future completes when the connect attempt completes, not when it merely starts.
        final ListenableFuture<Void> future = Futures.dereference(scheduler.schedule(connectAttempt, interval, timeUnit));

        Futures.addCallback(future, scheduledCallback);

        return future;
    }

    @Override
    public final ListenableFuture<Void> disconnect() {
        syncManager.stopSync(SyncManager.ResourceType.Xmpp);
        // Sync is stopped first, and the connector's shutdown future is returned to the caller.
        return connector.shutdown();
    }

    final class ConnectAttempt implements Callable<ListenableFuture<Void>> {
        @Override
        public ListenableFuture<Void> call() {
            // Server info and token are read when the attempt runs, so changes made while it waits
            // for its delay are picked up.
            return connector.connectWith(connection.getServerInfo(), connection.getAuthToken());
        }
    }

    final class ScheduledConnectCallback implements FutureCallback<Void> {
        @Override
        public void onSuccess(Void v) {
            backoff.reset();
        }

        @Override
        public void onFailure(Throwable t) {
            // Exceptions leave the backoff untouched
        }
    }

    final class ConnectionStateObserver implements StateObserver {
        @Override
        public void handleUpdate(Object arg) {
            // The observed argument is cast to ConnectivityState; any other type throws
            // ClassCastException.
            if (((ConnectivityState) arg).isConnected()) {
                backoff.reset();
            }
        }
    }
}
