/*
 * Runs one ConnectionTask on the connector's request thread against the manager's current
 * connection. If that connection is connected but not yet authenticated, call blocks on a
 * listener's connection future. The wait is bounded by the packet reply timeout, which
 * XmppConnectionManager sets to 60 seconds. AuthFailureFallback turns an authentication failure
 * into the same connection, so the task runs either way. The task's own future is returned, and
 * executeTask unwraps it for the caller.
 */
package com.ralvera;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jivesoftware.smack.XMPPConnection;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

final class ExecuteAfterAuthTask implements Callable<ListenableFuture> {
    final XmppConnector connector;
    final XmppConnectionHandler.ConnectionTask task;


    ExecuteAfterAuthTask(XmppConnector connector, XmppConnectionHandler.ConnectionTask task) {
        this.connector = connector;
        this.task = task;
    }
    
    
    @Override
    public final ListenableFuture call() 
            throws InterruptedException, ExecutionException, TimeoutException {
        XMPPConnection connection = connector.connectionManager.getConnection();
        // A connection exists only after connectWith has asked the manager for one. Without it,
        // this exception fails the caller's future.
        if (connection == null) {
            throw new IllegalStateException("No active connection");
        } 
        
        ListenableFuture future;
        
        // A disconnected or already authenticated connection runs the task at once. If
        // authentication takes longer than the timeout, get throws a TimeoutException that escapes
        // call, and the task never runs.
        if (connection.isConnected() && !connection.isAuthenticated()) {
            connector.logger.debug("Request is waiting for connection to authenticate now: {}", task);
            
            XmppConnectionListener listener = XmppConnectionListener.create(connection);

            // Whatever happens wait then complete the request
            XMPPConnection connectionV = 
                Futures.catchingAsync(listener.connectionFuture, Throwable.class, new AuthFailureFallback(this, connection)).get(
                    connection.getPacketReplyTimeout(), 
                    TimeUnit.MILLISECONDS);
            
            // Allways execute the task
            future = task.execute(connectionV);

            connector.logger.debug("Request, awaiting for connection to authenticate, completed!");
        } else {
            future = task.execute(connection);
        }
        
        return future;
    }
}
