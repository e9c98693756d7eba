package com.ralvera.android.ui;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.AccountByUsername;
import com.ralvera.GroupsListFragment;
import com.ralvera.RoomArchive;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Proxy;

/** The main screen's GROUPS tab: a room's context menu archives it. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void archiveFromARoomsMenuArchivesItAndKeepsIt() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "bob", null);
        WiperClient alice = SignedInApp.logIn(server, "alice");
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()),
                ImmutableSet.of(await(alice.accountManager.find(AccountByUsername.request("bob"))).getID())));

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.GROUPS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        final GroupsListFragment tab = (GroupsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.GROUPS.ordinal());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return tab.listView.getAdapter() != null && tab.listView.getAdapter().getCount() > tab.listView.getHeaderViewsCount() + tab.listView.getFooterViewsCount();
            }
        });

        // a long press on the room's row, then "Archive"
        int row = tab.listView.getHeaderViewsCount();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> null);
        tab.onCreateContextMenu(menu, tab.listView, new AdapterView.AdapterContextMenuInfo(tab.listView.getAdapter().getView(row, null, tab.listView), row, 0));
        tab.onContextItemSelected(new RoboMenuItem(2));

        RoomArchive rooms = WiperApplication.getInstance().getSessionInfoOptional().get();
        assertTrue(rooms.isRoomArchived(room));
        assertTrue(alice.accountStore.findRoom(room.getID()).isPresent());
    }

}
