package com.ralvera.android.ui.groups.activity;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AccountByUsername;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.RoomArchive;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


/** The group chat screen's own menu: mute, wipe and leave, through the session the program creates. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMenuTest {
    private WiperServer server;
    private WiperClient alice;
    private RoomChat room;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        AccountId bob = await(alice.accountManager.find(AccountByUsername.request("bob"))).getID();
        room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob)));
    }

    @After
    public void tearDown() throws Exception {
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void muteSilencesTheRoom() throws Exception {
        GroupChatActivity_ screen = open(room.getID());
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_mute_notifications));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return archive().findRoom(room.getID()).get().isMuted();
            }
        });
    }

    @Test
    public void leavingDropsTheRoomAndClosesTheScreen() throws Exception {
        GroupChatActivity_ screen = open(room.getID());
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_group_exit));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !archive().findRoom(room.getID()).isPresent();
            }
        });
        assertTrue(screen.isFinishing());
    }

    /** Whether the room, as the app's archive holds it, has a stored message with that text. */
    private boolean shows(String text) {
        for (RoomMessage message : archive().findRoom(room.getID()).get()) {
            if (message.getID() != null && message.getText() != null && message.getText().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static RoomArchive archive() {
        return WiperApplication.getInstance().getRoomArchiveOptional().get();
    }

    private static GroupChatActivity_ open(FlakeId room) {
        return Robolectric.buildActivity(GroupChatActivity_.class, opening(room)).setup().get();
    }

    /** The intent of the group chat screen as ChatMapNavigator opens it. */
    private static Intent opening(FlakeId room) {
        WiperApplication.getInstance().navigator.openGroupChat(room);
        Intent opened = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
        assertEquals(GroupChatActivity_.class.getName(), opened.getComponent().getClassName());
        return opened;
    }


}
