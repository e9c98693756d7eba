package com.ralvera.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralvera.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The settings screen shows its rows; "delete account" opens the delete-account screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void deleteAccountRowOpensTheDeleteAccountScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        Preference delete = settings.findPreference("delete_account");
        assertNotNull(delete);
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(DeleteAccountActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRecreatedSettingsScreenShowsItsSettingsOnce() {
        for (Class<? extends Activity> screen : Arrays.asList(AutoDownloadSettingsActivity.class,
                NotificationsSettingsActivity.class, SaveMediaSettingsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // e.g. the device is rotated
            controller.recreate();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            int shown = 0;
            for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
                if (fragment.getId() == android.R.id.content) {
                    shown++;
                }
            }
            assertEquals(screen.getSimpleName(), 1, shown);
        }
    }
}
