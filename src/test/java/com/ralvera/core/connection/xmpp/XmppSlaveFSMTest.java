package com.ralvera.core.connection.xmpp;

import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.SessionHandler;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XMPP connection follows the API session: it connects once bound, retries, and ends with it. */
@RunWith(RobolectricTestRunner.class)
public class XmppSlaveFSMTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void connectsWhenTheSessionIsBoundRetriesAndDisconnectsOnLogout() {
        WiperSessionFSM master = WiperSessionFSM.createStateMachine((SessionHandler) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SessionHandler.class}, (proxy, method, args) -> null));
        XmppSlaveFSM slave = XmppSlaveFSM.create(master, null, new XmppSlaveFSM.Controller() {
            @Override public void startSync() { calls.add("startSync"); }
            @Override public ListenableFuture<Void> scheduleConnect() {
                calls.add("scheduleConnect");
                return calls.size() == 1 ? Futures.<Void>immediateFailedFuture(new IOException("no route"))
                        : Futures.<Void>immediateFuture(null);
            }
            @Override public ListenableFuture<Void> disconnect() {
                calls.add("disconnect");
                return Futures.immediateFuture(null);
            }
        });

        for (WiperSessionFSM.Event event : Arrays.asList(WiperSessionFSM.Event.StartConnection, WiperSessionFSM.Event.ConnectWithoutCookies,
                WiperSessionFSM.Event.GotServerInfo, WiperSessionFSM.Event.CreatedNewSession)) {
            master.fire(event);
        }
        assertEquals(XmppSlaveFSM.State.Disconnected, slave.getCurrentState());
        master.fire(WiperSessionFSM.Event.SessionStarted);
        assertEquals(XmppSlaveFSM.State.Connected, slave.getCurrentState());
        assertEquals(Arrays.asList("scheduleConnect", "scheduleConnect", "startSync"), calls);

        master.fire(WiperSessionFSM.Event.Logout);
        assertEquals(XmppSlaveFSM.State.Disconnected, slave.getCurrentState());
        assertEquals("disconnect", calls.get(calls.size() - 1));
    }
}
