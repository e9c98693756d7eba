package com.ralvera;

import static com.ralvera.ChatSessionTest.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A group room's own changes, made by one member's session and seen by another's, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    private WiperServer server;
    private WiperClient bob;

    @After
    public void tearDown() throws Exception {
        bob.logout(false);
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void aRenamedRoomShowsItsNewNameToTheOtherMember() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        WiperClient alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        bob = new WiperClientFactory(WiperApplication.getInstance()).apply(new WiperAccountContainer("bob", "secret1", server.uri(), null, true));
        await(bob.api.getClientStore().initialize());
        await(bob.connect());
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(),
                Collections.singleton(await(alice.accountManager.find(AccountByUsername.request("bob"))).getID())));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.accountStore.findRoom(room.getID()).isPresent();
            }
        });

        await(room.getEditor().setName("old friends"));
        assertEquals("old friends", room.getName());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Optional<RoomChat> joined = bob.accountStore.findRoom(room.getID());
                return "old friends".equals(joined.get().getName());
            }
        });
    }
}
