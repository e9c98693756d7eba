package com.ralvera.android.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
}
