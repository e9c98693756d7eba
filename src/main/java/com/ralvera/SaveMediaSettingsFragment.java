/*
 * Shows the save-media settings from the app's preferences file and opens the auto-download
 * settings screen when its entry is tapped.
 */
package com.ralvera;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.settings.AutoDownloadSettingsActivity;

public final class SaveMediaSettingsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefsName = AppSettings.getPrefsName(WiperApplication.getInstance().getConfig());
        // The file name is set before loading the XML, so these preferences use that file.
        getPreferenceManager().setSharedPreferencesName(prefsName);
        addPreferencesFromResource(R.xml.save_media);
        PreferenceScreen prefScreen = getPreferenceScreen();
        // The save_media XML must define "auto_download", or this lookup gives null and the next
        // line throws.
        Preference autoDownloadPreference = prefScreen.findPreference("auto_download");
        autoDownloadPreference.setOnPreferenceClickListener(new ActivityLaunchClickListener(getActivity(), AutoDownloadSettingsActivity.class));
    }
}
