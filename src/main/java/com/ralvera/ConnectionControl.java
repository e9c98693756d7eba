package com.ralvera;

import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

/**
 * Session lifecycle controls; the futures complete when the session reaches its target state.
 */
public interface ConnectionControl {

    boolean isSessionActive();

    ResultFuture<Void> connect2();

    ResultFuture<Void> disconnect();

    ResultFuture<Void> logout();

    Throwable getLastError();

    XmppSlaveFSM getXmppFsm();

    WiperSessionFSM getSessionFsm();

    ResultFuture<Void> refreshAccount();

}
