/*
 * Base for XMPP slave controllers that carries out the state machine's actor actions: connect,
 * disconnect and sync. Connection attempts run on a back-off executor that decorates the supplied
 * scheduler. Each attempt fetches server info and the auth token from the Wiper API connection.
 */
package com.ralvera.core.connection.xmpp;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.XmppConnectionController;
import com.ralvera.utils.concurrent.ScheduledBackOffExecutor;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.Validate;
import com.ralvera.ExponentialBackOff;

public abstract class XmppSlaveController implements XmppSlaveFSM.Actor {

    /**
     * A single stateless task instance is reused for every connect call.
     */
    private final ConnectTask connectTask = new ConnectTask();
    private final WiperApiConnection wiperApiConnection;
    private final XmppConnectionController xmppConnectionController;
    protected final AdapterSyncManager syncManager;
    private final ScheduledBackOffExecutor executor;

    public XmppSlaveController(WiperApiConnection wiperApiConnection,
                               XmppConnectionController xmppConnectionController,
                               AdapterSyncManager syncManager,
                               ListeningScheduledExecutorService executor) {
        this.wiperApiConnection = Validate.notNull(wiperApiConnection);
        this.xmppConnectionController = Validate.notNull(xmppConnectionController);
        this.syncManager = Validate.notNull(syncManager);
        this.executor = ScheduledBackOffExecutor.decorate(Validate.notNull(executor));
    }

    @Override
    public void sync() {
        syncManager.synchronize(SyncManager.ResourceType.Xmpp);
    }

    @Override
    public ListenableFuture<Boolean> connect() {
        // A fresh ExponentialBackOff per call keeps back-off progress from one connect request
        // from carrying into the next.
        return executor.scheduleAsync(connectTask, new ExponentialBackOff());
    }

    @Override
    public ListenableFuture<Boolean> disconnect() {
        // Sync is cancelled before the connection is dropped, and the future from the controller's
        // disconnect is returned as is.
        syncManager.cancelSync(SyncManager.ResourceType.Xmpp);
        return xmppConnectionController.disconnect();
    }

    private class ConnectTask implements Callable<ListenableFuture<Boolean>> {
        @Override
        public ListenableFuture<Boolean> call() {
            // Server info and token are read when the task runs, so each attempt uses current
            // values rather than values captured when connect was requested.
            return xmppConnectionController.connect(
                    wiperApiConnection.getServerInfo(),
                    wiperApiConnection.getAuthToken());
        }
    }
}
