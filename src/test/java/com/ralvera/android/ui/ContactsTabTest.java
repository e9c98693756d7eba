package com.ralvera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.ralvera.AddressBookItem;
import com.ralvera.CommandBackedRequest;
import com.ralvera.ContactsFragment2;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.SignupCommand;
import com.ralvera.android.R;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity_;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity_;
import com.ralvera.android.ui.contacts.search.UserSearchActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The main screen's CONTACTS tab lists the phone's contacts the session has read; a tap opens the profile; the toolbar's
 * search filters them. Below them, "Invite friends", "Add by username" and the own profile row open the invite dialog,
 * the user search and the own profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private WiperServer server;
    private MainActivity_ main;

    @After
    public void stop() throws Exception {
        SignedInApp.forgetSession();
        server.stop();
    }

    /** Alice signed in with these phone contacts (name, phone, ...) on the server stand-in (started here unless the test did), the main screen on its CONTACTS tab. */
    private ContactsFragment2 contactsTab(String... phoneContacts) throws Exception {
        PhoneContacts.install(phoneContacts);
        if (server == null) {
            server = WiperServer.start();
        }
        SignedInApp.logIn(server, "alice");
        PhoneContacts.awaitRead();
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.CONTACTS.ordinal());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (ContactsFragment2) main.getPagerAdapter().getFragmentAt(MainActivityTab.CONTACTS.ordinal());
    }

    @Test
    public void contactsTabListsThePhonesContactAndATapOpensItsProfile() throws Exception {
        ContactsFragment2 tab = contactsTab("Carol", "+15550100003");
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Carol", AddressBookItem.DISPLAY_NAME_GETTER.apply(tab.adapter.getContact(0)));

        // a tap opens the contact's profile, titled with the name (a phone contact's profile has one tab)
        ListView list = tab.listView.getWrappedList();
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carol", profile.<CollapsingToolbarLayout>findViewById(R.id.collapsing_toolbar).getTitle().toString());
    }

    @Test
    public void theRowsBelowTheContactsOpenTheInviteDialogTheUserSearchAndTheOwnProfile() throws Exception {
        ContactsFragment2 tab = contactsTab("Carol", "+15550100003");
        ListView list = tab.listView.getWrappedList();
        int invite = list.getHeaderViewsCount() + tab.adapter.getCount(); // the footers: invite, user search, own profile

        list.performItemClick(list.getAdapter().getView(invite, null, list), invite, list.getAdapter().getItemId(invite));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("invite_dialog"));
        list.performItemClick(list.getAdapter().getView(invite + 1, null, list), invite + 1, list.getAdapter().getItemId(invite + 1));
        assertEquals(UserSearchActivity_.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(invite + 2, null, list), invite + 2, list.getAdapter().getItemId(invite + 2));
        assertEquals(MyProfileActivity_.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQueryTypedAfterTheSearchIconFiltersTheContacts() throws Exception {
        ContactsFragment2 tab = contactsTab("Carol", "+15550100003", "Dave", "+15550100004");
        assertEquals(2, tab.adapter.getCount());

        // the toolbar's search icon, then the query
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_search, 0);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("car", false);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Carol", AddressBookItem.DISPLAY_NAME_GETTER.apply(tab.adapter.getContact(0)));
    }

    @Test
    public void theAllOrUsersSwitchShowsOnceThePhonesContactsWhoAreUsersAreListed() throws Exception {
        server = WiperServer.start();
        for (String[] user : new String[][]{{"bob", "+15550100002"}, {"carol", "+15550100003"}}) {
            SignedInApp.await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                    .executeRequest(CommandBackedRequest.of(new SignupCommand(user[0], "secret1", null, user[1], null))));
        }
        final ContactsFragment2 tab = contactsTab("Bob", "+15550100002", "Carol", "+15550100003", "Dave", "+15550100004");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return tab.adapter.wiperContacts.getCount() == 2;
            }
        });
        ListView list = tab.listView.getWrappedList();
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.content).getVisibility());
    }
}
