package com.ralvera;

import com.ralvera.core.connection.ServerInfo;

/**
 * Opens a connection using the given server info; isBusy reports whether an attempt is still
 * running.
 */
public interface ServerConnector {

    ResultFuture<Void> connectWith(ServerInfo info, NamedEntity entity);

    boolean isBusy();

    ResultFuture<Void> shutdown();
}
