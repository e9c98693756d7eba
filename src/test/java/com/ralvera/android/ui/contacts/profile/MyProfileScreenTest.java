package com.ralvera.android.ui.contacts.profile;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The user's own profile: with no name given yet, its favourites page names the user by the username. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aUserWithoutANameIsNamedByTheUsername() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        MyProfileActivity_ profile = Robolectric.buildActivity(MyProfileActivity_.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        TextView empty = (TextView) profile.findViewById(R.id.empty_view).findViewById(R.id.text_view);
        assertEquals("alice has no favourites yet", empty.getText().toString());
    }
}
