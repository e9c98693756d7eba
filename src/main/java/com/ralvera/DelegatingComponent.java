/*
 * Each forwarded call, for connection, executor, event, server and error services, goes to the
 * wrapped WiperClientApi at call time. Nothing is cached, so any change inside the wrapped api
 * shows through at once. Scope and store queries return the ComponentBase instead.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.connection.ServerInfo;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.concurrent.Executor;

/**
 * Wraps a WiperClientApi and forwards every service to it; only the store is its own: the given
 * component store is both the client store and the scope component. Most accessors are final, so
 * subclasses can change only the store-related methods.
 */
public class DelegatingComponent implements ComponentScope {
    /**
     * This is the target of every forwarded call and is fixed at construction.
     */
    private final WiperClientApi delegate;
    /**
     * Because it is returned as a ClientStore, ComponentBase must be a subtype of ClientStore. It
     * is the only part of this scope that does not come from the delegate.
     */
    private final ComponentBase component;

    public DelegatingComponent(WiperClientApi delegate, ComponentBase component) {
        // Both arguments go through Checks.checkNotNull when the object is built, rather than
        // failing later on first use.
        this.delegate = Checks.checkNotNull(delegate);
        this.component = Checks.checkNotNull(component);
    }

    /**
     * This method is not final, unlike the forwarders, so a subclass may return a different scope
     * component.
     */
    @Override
    public ComponentBase getScopeComponent() {
        return component;
    }

    /**
     * The component store, not the delegate's: overriding getScopeComponent does not change it.
     */
    @Override
    public ClientStore getClientStore() {
        return component;
    }

    @Override
    public final void clear() {
        // Only the delegate is cleared here; the component store is not touched by this call.
        delegate.clear();
    }

    @Override
    public final ConnectionSettings getConnectionSettings() {
        return delegate.getConnectionSettings();
    }

    @Override
    public final Executor getCallbackExecutor() {
        // The executors belong to the delegate, so tasks submitted through this scope share the
        // delegate's threads and lifecycle.
        return delegate.getCallbackExecutor();
    }

    @Override
    public final ListeningScheduledExecutorService getDiskExecutor() {
        return delegate.getDiskExecutor();
    }

    @Override
    public final ListeningScheduledExecutorService getBackgroundExecutor() {
        return delegate.getBackgroundExecutor();
    }

    @Override
    public final boolean isMobile() {
        return delegate.isMobile();
    }

    @Override
    public final ConnectionControl getConnectionControl() {
        return delegate.getConnectionControl();
    }

    @Override
    public final WiperApiConnection getWiperApiConnection() {
        return delegate.getWiperApiConnection();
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
    public final Optional<Long> getMaxAttachmentSizeMb() {
        // An absent value from the delegate is passed through unchanged.
        return delegate.getMaxAttachmentSizeMb();
    }

    @Override
    public final ErrorHandler getErrorHandler() {
        return delegate.getErrorHandler();
    }

    @Override
    public final Supplier<Optional<String>> getLocaleSupplier() {
        return delegate.getLocaleSupplier();
    }
}
