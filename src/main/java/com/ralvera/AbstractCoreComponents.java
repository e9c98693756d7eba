/*
 * Builds the shared runtime pieces a client needs and hands them out through WiperClientApi
 * getters. These are a six-thread scheduled pool for background work, a separate two-thread pool
 * for disk IO, a connectivity proxy that runs on the background pool, and an error handler.
 * Everything is created once in the constructor and held in final fields, so every getter returns
 * the same instance for the object's lifetime.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractCoreComponents implements WiperClientApi {
    private final ClientStore clientStore;

    final ListeningScheduledExecutorService scheduledExecutor;
    final ConnectivityMonitorProxy connectivityProxy;

    private final ErrorHandler recorder;
    private final ThreadChecker threadAssert;
    private final ListeningScheduledExecutorService diskExecutor;

    /**
     * @param recorderO Optional error recorder. A default implementation is used if absent
     */
    public AbstractCoreComponents(Thread primaryThread, ClientStore clientStore, ConnectivityState networkState,
                                  boolean debugMode, Optional<ErrorHandler> recorderO) {
        threadAssert = ThreadAssertion.of(primaryThread);
        this.clientStore = Checks.notNull(clientStore);

        // Each pool's threads are named through NamedThreadFactory; the listening decorator lets
        // callers attach callbacks to the futures they get back.
        final ScheduledExecutorService coreService = Executors.newScheduledThreadPool(6, NamedThreadFactory.createNamed("Core Thread"));
        scheduledExecutor = MoreExecutors.listeningDecorator(coreService);
        diskExecutor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2, NamedThreadFactory.createNamed("Core Disk IO")));

        connectivityProxy = new ConnectivityMonitorProxy(networkState, scheduledExecutor);

        // Choice order: a supplied handler always wins; otherwise debugMode picks SneakyThrower,
        // else LoggingErrorHandler. Example: an absent recorder with debugMode false gives
        // LoggingErrorHandler.
        recorder = recorderO.isPresent() ? recorderO.get() : debugMode ? new SneakyThrower() : new LoggingErrorHandler();
    }

    @Override
    public final void clear() {
        // Only the connectivity proxy is cleared; both executors keep running.
        connectivityProxy.clear();
    }

    @Override
    public ClientStore getClientStore() {
        return clientStore;
    }

    @Override
    public final ListeningScheduledExecutorService getBackgroundExecutor() {
        return scheduledExecutor;
    }

    @Override
    public final ListeningScheduledExecutorService getDiskExecutor() {
        return diskExecutor;
    }

    @Override
    public final ConnectivityState getConnectivityState() {
        return connectivityProxy;
    }

    @Override
    public final ErrorHandler getErrorHandler() {
        return recorder;
    }

}
