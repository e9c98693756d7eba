/*
 * Keeps a request running when the wait for authentication fails: apply logs the failure and
 * returns the same connection as a completed future, instead of propagating the error.
 */
package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

final class AuthFailureFallback implements AsyncFunction<Throwable, XMPPConnection> {
    final ExecuteAfterAuthTask task;
    final XMPPConnection connection;


    AuthFailureFallback(ExecuteAfterAuthTask task, XMPPConnection connection) {
        this.task = task;
        this.connection = connection;
    }
    
    
    @Override
    public final ListenableFuture<XMPPConnection> apply(Throwable thrown) 
    {
        task.connector.logger.debug("Connection auth failed, when request was awaiting for it");
        // Handing back the connection rather than failing lets ExecuteAfterAuthTask still execute
        // its task after an authentication failure.
        return Futures.immediateFuture(connection);
    }
}
