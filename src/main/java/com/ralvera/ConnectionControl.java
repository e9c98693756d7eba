/*
 * Controls the session life cycle: connect, disconnect, logout and account deletion, each as a
 * future, plus the last error and both state machines.
 */
package com.ralvera;

import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.google.common.util.concurrent.ListenableFuture;

public interface ConnectionControl {

    boolean isSessionActive();

    ListenableFuture<Void> connectSession();

    ListenableFuture<Void> disconnect();

    ListenableFuture<Void> logout();

    Throwable getLastError();

    XmppSlaveFSM getXmppFsm();

    WiperSessionFSM getSessionFsm();

    ListenableFuture<Void> deleteAccount();

}
