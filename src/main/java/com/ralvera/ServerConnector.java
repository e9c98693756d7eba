/*
 * Connects with given server info and auth token, reports whether it is busy, and shuts down, with
 * futures for the two asynchronous steps.
 */
package com.ralvera;

import com.ralvera.core.connection.ServerInfo;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.AuthToken;

public interface ServerConnector {

    ListenableFuture<Void> connectWith(ServerInfo info, AuthToken authToken);

    boolean isBusy();

    ListenableFuture<Void> shutdown();
}
