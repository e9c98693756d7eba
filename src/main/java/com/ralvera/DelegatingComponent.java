package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Executor;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

/**
 * Wraps a WiperClientApi and forwards nearly every accessor to it; only the component store and
 * the cache are held here. Most accessors are final, so subclasses can change only the
 * store-related methods.
 */
public class DelegatingComponent implements ClientComponent {
    private final WiperClientApi delegate;
    private final ComponentStore component;
    private final ClientCache cache;

    public DelegatingComponent(WiperClientApi delegate, ComponentStore component) {
        this.delegate = delegate;
        this.component = component;
        // The cache is built once, at construction, from the application context and the
        // delegate's resource handle. The application instance must exist before any
        // DelegatingComponent is created.
        this.cache = new AndroidClientCache(WiperApplication.getInstance().getApplicationContext(), delegate.getResourceHandle());
    }

    @Override
    public ComponentStore getComponentStore() {
        return component;
    }

    /**
     * Starting is handed to the delegate; this class keeps no running state of its own, so
     * isRunning reflects the delegate.
     */
    @Override
    public final void start() {
        delegate.start();
    }

    /**
     * The client store is the same object as the component store, so overriding getComponentStore
     * also changes what this returns.
     */
    @Override
    public ClientStore getClientStore() {
        return getComponentStore();
    }

    @Override
    public final ClientCache getCache() {
        return cache;
    }

    @Override
    public final ConnectionSettings getConnectionSettings() {
        return delegate.getConnectionSettings();
    }

    @Override
    public final Executor getExecutor() {
        return delegate.getExecutor();
    }

    @Override
    public final ListeningScheduledExecutorService getResourceHandle() {
        return delegate.getResourceHandle();
    }

    @Override
    public final ListeningExecutorService getBackgroundExecutor() {
        return delegate.getBackgroundExecutor();
    }

    @Override
    public final boolean isRunning() {
        return delegate.isRunning();
    }

    @Override
    public final ConnectionControl getConnectionControl() {
        return delegate.getConnectionControl();
    }

    @Override
    public final WiperApiConnection getApiConnection() {
        return delegate.getApiConnection();
    }

    @Override
    public final AvatarRepository getAvatarRepository() {
        return delegate.getAvatarRepository();
    }

    @Override
    public final FileApi getFileApi() {
        return delegate.getFileApi();
    }

    @Override
    public final XmppConnectionHandler getXmppConnectionHandler() {
        return delegate.getXmppConnectionHandler();
    }

    @Override
    public final ServerClock getServerClock() {
        return delegate.getServerClock();
    }

    @Override
    public final ServerInfo getServerInfo() {
        return delegate.getServerInfo();
    }

    @Override
    public final SyncManager getSyncManager() {
        return delegate.getSyncManager();
    }

    @Override
    public final ConnectivityState getConnectivityState() {
        return delegate.getConnectivityState();
    }

    @Override
    public final EventListenerRegistry getEventListenerRegistry() {
        return delegate.getEventListenerRegistry();
    }

    @Override
    public final EventPoster getEventPoster() {
        return delegate.getEventPoster();
    }

    @Override
    public final Optional<Long> getUserId() {
        return delegate.getUserId();
    }

    @Override
    public final ErrorHandler getErrorHandler() {
        return delegate.getErrorHandler();
    }

    @Override
    public final Supplier<Optional<String>> getDeviceIdSupplier() {
        return delegate.getDeviceIdSupplier();
    }
}
