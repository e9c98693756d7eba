package com.ralvera.android.app.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Optional;

/**
 * Follows the device's active network through the connectivity broadcasts and tells its one
 * listener when the network changes or is lost.
 */
public final class NetworkingMonitor {

    public interface Listener {
        void onNetworkLost();

        void onNetworkChanged(NetworkInfo state);
    }

    public Optional<NetworkInfo> currentNetwork;
    public Optional<Listener> listener = Optional.absent();

    private NetworkingMonitor(Context context) {
        currentNetwork = activeNetwork(context);
    }

    public static NetworkingMonitor create(final Context context) {
        final NetworkingMonitor monitor = new NetworkingMonitor(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                monitor.onConnectivityChanged(receiverContext);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return monitor;
    }

    void onConnectivityChanged(Context context) {
        currentNetwork = activeNetwork(context);
        if (listener.isPresent()) {
            if (currentNetwork.isPresent() && currentNetwork.get().isConnectedOrConnecting()) {
                listener.get().onNetworkChanged(currentNetwork.get());
            } else {
                listener.get().onNetworkLost();
            }
        }
    }

    private static Optional<NetworkInfo> activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return Optional.fromNullable(manager == null ? null : manager.getActiveNetworkInfo());
    }

    public static boolean isConnected(Context context) {
        Optional<NetworkInfo> network = activeNetwork(context);
        return network.isPresent() && network.get().isConnected();
    }

    public static boolean isWifi(Context context) {
        Optional<NetworkInfo> network = activeNetwork(context);
        return network.isPresent() && network.get().getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context) && isWifi(context);
    }

    public static boolean isMobileConnected(Context context) {
        Optional<NetworkInfo> network = activeNetwork(context);
        return network.isPresent() && network.get().isConnected() && network.get().getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
