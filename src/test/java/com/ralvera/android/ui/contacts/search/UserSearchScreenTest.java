package com.ralvera.android.ui.contacts.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** The "find by username" screen: the typed username (in any case) is looked up on the server and its profile opens. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void findsAUserByUsernameAndOpensTheProfile() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "robert", null);
        SignedInApp.logIn(server, "alice");

        UserSearchActivity_ search = searchFor("robert");
        ListView list = search.listView;
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent profile = Shadows.shadowOf(search).getNextStartedActivity();
        ProfileActivity_ opened = Robolectric.buildActivity(ProfileActivity_.class, profile).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("robert", opened.<android.widget.TextView>findViewById(R.id.title).getText().toString());
    }

    @Test
    public void aUsernameTypedWithCapitalsIsFound() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "robert", null);
        SignedInApp.logIn(server, "alice");

        searchFor("Robert");
    }

    /** The search screen as the app opens it, once the text typed into its bar has found one user. */
    private static UserSearchActivity_ searchFor(String text) {
        Activity more = Robolectric.buildActivity(Activity.class).setup().get();
        UserSearchActivity.start(more);
        final UserSearchActivity_ search = Robolectric.buildActivity(UserSearchActivity_.class,
                Shadows.shadowOf(more).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) search.searchController.menuItem.getActionView()).setQuery(text, false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the lookup waits for a pause in typing
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return search.listView.getAdapter() != null && search.listView.getAdapter().getCount() == 1;
            }
        });
        return search;
    }
}
