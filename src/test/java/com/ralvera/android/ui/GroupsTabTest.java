package com.ralvera.android.ui;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AccountByUsername;
import com.ralvera.AccountId;
import com.ralvera.GroupsListFragment;
import com.ralvera.RoomArchive;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.groups.activity.AddGroupMemberActivity_;
import com.ralvera.android.ui.groups.activity.ArchivedGroupsListActivity;
import com.ralvera.android.ui.groups.activity.StartNewGroupActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's GROUPS tab: a room's context menu archives it; the new group screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {
    private WiperServer server;
    private final List<WiperClient> peers = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (WiperClient peer : peers) {
            peer.logout(false);
        }
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aRoomArchivedFromItsMenuLeavesTheTabForTheArchivedGroupsScreen() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "bob", null);
        WiperClient alice = SignedInApp.logIn(server, "alice");
        final RoomChat room = await(alice.accountStore.createRoom("Hiking Crew", null, ImmutableSet.of(alice.getSession().getId()),
                ImmutableSet.of(await(alice.accountManager.find(AccountByUsername.request("bob"))).getID())));
        await(alice.accountStore.createRoom("Book Club", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.<AccountId>of()));

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.GROUPS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        final GroupsListFragment tab = (GroupsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.GROUPS.ordinal());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return names(tab.listView.getAdapter()).size() == 2;
            }
        });

        // a long press on Hiking Crew's row, then "Archive"
        int row = tab.listView.getHeaderViewsCount() + names(tab.listView.getAdapter()).indexOf("Hiking Crew");
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> null);
        tab.onCreateContextMenu(menu, tab.listView, new AdapterView.AdapterContextMenuInfo(tab.listView.getAdapter().getView(row, null, tab.listView), row, 0));
        tab.onContextItemSelected(new RoboMenuItem(2));

        RoomArchive rooms = WiperApplication.getInstance().getRoomArchiveOptional().get();
        assertTrue(rooms.isRoomArchived(room));
        assertTrue(alice.accountStore.findRoom(room.getID()).isPresent());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return names(tab.listView.getAdapter()).equals(Arrays.asList("Book Club"));
            }
        });

        // the tab's archived groups hint (its second footer, after Book Club's row) opens the
        // archived groups screen
        tab.listView.performItemClick(null, tab.listView.getHeaderViewsCount() + 1 + 1, 0);
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ArchivedGroupsListActivity.class.getName(), opened.getComponent().getClassName());
        ArchivedGroupsListActivity archived = Robolectric.buildActivity(ArchivedGroupsListActivity.class, opened).setup().get();
        assertEquals(Arrays.asList("Hiking Crew"), names(((ListView) archived.findViewById(R.id.list)).getAdapter()));
    }

    @Test
    public void aNewGroupKeepsEveryMemberAddedToIt() throws Exception {
        server = WiperServer.start();
        final WiperClient alice = SignedInApp.logIn(server, "alice");
        peers.add(SignedInApp.friend(server, alice, "bob"));
        peers.add(SignedInApp.friend(server, alice, "carol"));
        final AccountId bob = peers.get(0).getSession().getId();
        final AccountId carol = peers.get(1).getSession().getId();

        // the tab's "create a group" opens the new group screen; "add" opens the member picker, twice
        WiperApplication.getInstance().navigator.navigateToStartNewGroup();
        StartNewGroupActivity_ screen = Robolectric.buildActivity(StartNewGroupActivity_.class,
                Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup().get();
        for (AccountId member : Arrays.asList(bob, carol)) {
            screen.findViewById(R.id.add_button_view).performClick();
            ShadowActivity.IntentForResult picking = Shadows.shadowOf(screen).getNextStartedActivityForResult();
            AddGroupMemberActivity_ picker = Robolectric.buildActivity(AddGroupMemberActivity_.class, picking.intent).setup().get();
            picker.onContactClick(alice.contactsRepository.getContactById(member));
            Shadows.shadowOf(screen).receiveResult(picking.intent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        }
        ((TextView) screen.findViewById(R.id.group_name)).setText("friends");
        assertTrue(Shadows.shadowOf(screen).clickMenuItem(R.id.menu_create));

        waitFor(new Supplier<Boolean>() {
            public Boolean get() { // the group made, alice's only room
                for (RoomChat room : alice.accountStore) {
                    return room.getAllMembers().containsAll(Arrays.asList(bob, carol));
                }
                return false;
            }
        });
    }

    @Test
    public void aCroppedGroupIconOutlivesARotationOfTheNewGroupScreen() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        WiperApplication.getInstance().navigator.navigateToStartNewGroup();
        ActivityController<StartNewGroupActivity_> screen = Robolectric.buildActivity(StartNewGroupActivity_.class,
                Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup();
        // the crop screen's answer: the cropped icon, a file in the cache
        File cropped = new File(screen.get().getCacheDir(), "crop_1.jpg");
        java.nio.file.Files.write(cropped.toPath(), new byte[]{1});
        screen.get().onActivityResult(1100, Activity.RESULT_OK, new Intent().putExtra("com.ralvera.android.image.file.path", cropped));

        screen.recreate();
        assertTrue(cropped.exists());
        screen.get().finish();
        screen.pause().stop().destroy();
        assertFalse(cropped.exists());
    }

    /** The rooms' names a list shows (its footers left out). */
    private static List<String> names(Adapter list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (list.getItem(i) instanceof RoomChat) {
                names.add(((RoomChat) list.getItem(i)).getName());
            }
        }
        return names;
    }

}
