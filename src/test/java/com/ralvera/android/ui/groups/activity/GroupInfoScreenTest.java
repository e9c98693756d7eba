package com.ralvera.android.ui.groups.activity;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AccountByUsername;
import com.ralvera.AccountId;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.groups.adapter.MembersAdapter;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/** The group info screen (GroupInfoActivity) of a room, and leaving the room, through the session the program creates, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoScreenTest {
    private WiperServer server;
    private WiperClient alice;
    private AccountId bob;
    private RoomChat room;
    private GroupInfoActivity_ screen;
    private RecyclerView list;

    /** Alice's room with bob, its group info screen open as the group chat's "group info" opens it. */
    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        SignedInApp.signUp(server, "carol", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected;
            }
        });
        bob = await(alice.accountManager.find(AccountByUsername.request("bob"))).getID();
        room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob)));

        WiperApplication.getInstance().navigator.navigateToGroupInfo(room.getID());
        screen = Robolectric.buildActivity(GroupInfoActivity_.class,
                Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.list);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() { // the members' rows are in
                list.measure(0, 0);
                list.layout(0, 0, 1000, 5000);
                return list.findViewWithTag(MembersAdapter.Action.MEMBER) != null;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void aContactPickedWithAddMemberJoinsTheRoom() throws Exception {
        final AccountId carol = await(alice.contactsManager.fetchContact(await(alice.accountManager.find(AccountByUsername.request("carol"))).getID()));
        list.findViewWithTag(MembersAdapter.Action.ADD_MEMBER).performClick();

        // the member picker answers with the contact tapped
        ShadowActivity.IntentForResult picking = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        AddGroupMemberActivity_ picker = Robolectric.buildActivity(AddGroupMemberActivity_.class, picking.intent).setup().get();
        picker.onContactClick(alice.contactsRepository.getContactById(carol));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Shadows.shadowOf(screen).receiveResult(picking.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());

        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.accountStore.findRoom(room.getID()).get().getAllMembers().contains(carol);
            }
        });
    }

    @Test
    public void aMemberRemovedFromTheMemberMenuLeavesTheRoom() throws Exception {
        list.findViewWithTag(MembersAdapter.Action.MEMBER).performClick(); // bob's row (the own row comes last)
        screen.onContextItemSelected(new RoboMenuItem(R.id.menu_remove));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !alice.accountStore.findRoom(room.getID()).get().getAllMembers().contains(bob);
            }
        });
    }

    @Test
    public void leavingFromTheGroupChatMenuLeavesTheRoomOnTheServerToo() throws Exception {
        WiperApplication.getInstance().navigator.openGroupChat(room.getID());
        GroupChatActivity_ chat = Robolectric.buildActivity(GroupChatActivity_.class,
                Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup().get();
        assertTrue(Shadows.shadowOf(chat).clickMenuItem(R.id.menu_group_exit));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !alice.accountStore.findRoom(room.getID()).isPresent();
            }
        });
        await(alice.accountStore.sync()); // the server's room list no longer has it
        assertFalse(alice.accountStore.findRoom(room.getID()).isPresent());
    }

}
