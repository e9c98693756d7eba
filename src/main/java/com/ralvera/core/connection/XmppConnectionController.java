/*
 * Declares connecting an XMPP session with given server info and token, and disconnecting it.
 */
package com.ralvera.core.connection;

import com.google.common.util.concurrent.ListenableFuture;

public interface XmppConnectionController {

    ListenableFuture<Boolean> connect(ServerInfo serverInfo, AuthToken authToken);

    ListenableFuture<Boolean> disconnect();

}
