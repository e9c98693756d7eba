/*
 * Relays network changes from NetworkingMonitor to observers of connectivity state. create
 * registers the watcher as the monitor's listener; on each lost or changed network it notifies
 * observers, who then read isConnected, computed on demand from the monitor's current network.
 */
package com.ralvera;

import android.net.NetworkInfo;

import com.google.common.base.Optional;
import com.ralvera.android.app.system.NetworkingMonitor;

import org.slf4j.Logger;
import com.ralvera.utils.observers.Observer;

public final class NetworkConnectivityWatcher implements NetworkingMonitor.Listener, ConnectivityState {
    private static final Logger LOG = Loggers.getLogger("NETWORK", Markers.connectivity);

    private final NetworkingMonitor monitor;

    /**
     * Observers are handed this watcher itself as the ConnectivityState value.
     */
    private final ObservableValue<ConnectivityState> observable = ObservableValue.of(this);

    private NetworkConnectivityWatcher(final NetworkingMonitor monitor) {
        this.monitor = Checks.checkNotNull(monitor);
    }

    public static NetworkConnectivityWatcher create(final NetworkingMonitor monitor) {
        final NetworkConnectivityWatcher watcher = new NetworkConnectivityWatcher(monitor);
        // Replaces whatever listener the monitor held, so only the latest watcher created for a
        // monitor gets its callbacks.
        monitor.listener = Optional.fromNullable(watcher);
        LOG.info("Current network: {}", monitor.currentNetwork);
        return watcher;
    }

    @Override
    public final void onNetworkLost() {
        LOG.info("No network is available");
        notifyObservers();
    }

    @Override
    public final void onNetworkChanged(final NetworkInfo state) {
        LOG.info("Networking changed: {}", state);
        notifyObservers();
    }

    @Override
    public final boolean addObserver(final Observer<? super ConnectivityState> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public final boolean isConnected() {
        // Connected means a current network exists and is connected or still connecting.
        return monitor.currentNetwork.isPresent() && monitor.currentNetwork.get().isConnectedOrConnecting();
    }

    @Override
    public final void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super ConnectivityState> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public final String toString() {
        return "WiperConnectivityWatcher(" + monitor.currentNetwork + ")";
    }
}
