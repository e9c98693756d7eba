package com.ralvera;

/**
 * Whether the device has a network now; observers are told when that may have changed.
 */
public interface ConnectivityState extends Observable<ConnectivityState> {
    boolean isConnected();
}
