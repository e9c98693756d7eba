package com.ralvera.android.ui.contacts.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralvera.CurrentUser;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.utils.observers.Observer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The profile's "custom status" screen (its layout holds the older settings screen's
 * CustomStatusFragment): a preset or a typed status becomes the signed-in user's status and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomStatusScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void presetBecomesTheUsersStatus() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");

        CustomStatusActivity activity = Robolectric.buildActivity(CustomStatusActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.custom_status_fragment);
        Preference preset = screen.findPreference("status_option_1");
        preset.getOnPreferenceClickListener().onPreferenceClick(preset);

        assertEquals(preset.getTitle().toString(), UiUtils.getCurrentUser().get().getPresence().customStatus);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedStatusBecomesTheUsersStatusWithNoEmptyOneBefore() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");

        CustomStatusActivity activity = Robolectric.buildActivity(CustomStatusActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.custom_status_fragment);
        final List<String> sent = new ArrayList<>(); // each status the session applies goes out to the partners
        UiUtils.getCurrentUser().get().addObserver(new Observer<CurrentUser>() {
            @Override
            public void handleUpdate(CurrentUser me) {
                sent.add(me.getPresence().customStatus);
            }
        });
        ((EditTextPreference) screen.findPreference("own")).setText("baking sourdough"); // the own status dialog's OK

        assertEquals(Arrays.asList("baking sourdough"), sent);
        assertTrue(activity.isFinishing());
    }
}
