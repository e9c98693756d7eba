/*
 * Shows the auto-download settings, where each multi-select list summary lists the chosen media
 * types in entry order, or a fixed text for none or all. onCreate points the preference manager at
 * the app's own preferences file, loads the XML and fills in both summaries once by hand. The
 * change listener is registered only between onResume and onPause, so summaries follow edits only
 * while the screen is visible.
 */
package com.ralvera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.common.collect.Maps;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoDownloadSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static Logger logger = LoggerFactory.getLogger(AutoDownloadSettingsFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource, or the loaded preferences
        // would read and write the default file instead of this one.
        final String prefsName = AppSettings.getPrefsName(WiperApplication.getInstance().getConfig());
        getPreferenceManager().setSharedPreferencesName(prefsName);

        addPreferencesFromResource(R.xml.auto_download);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

        // The listener is not yet registered here, so these direct calls set the starting
        // summaries for both keys.
        onSharedPreferenceChanged(sharedPreferences, "auto_download_mobile_data");
        onSharedPreferenceChanged(sharedPreferences, "auto_download_wifi_data");
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume, so no change callbacks arrive
        // while paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference preference = findPreference(key);
        if (preference instanceof MultiSelectListPreference) {
            final MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;
            final Set<String> values = listPreference.getValues();
            // With nothing selected, the summary is a fixed text rather than an empty joined
            // string.
            if (values.isEmpty()) {
                listPreference.setSummary(getString(R.string.settings_download_media_empty));
            } else if (values.size() == listPreference.getEntries().length) {
                listPreference.setSummary(getString(R.string.settings_download_media_all));
            } else {
                // The TreeMap is keyed by entry index, so labels come out in the list's own order,
                // not the set's order; values {video, photos} over entries [Photos, Audio, Video]
                // give indices 2 and 0 and the summary "Photos, Video".
                final Map<Integer, CharSequence> selectedEntries = Maps.newTreeMap();
                for (final String value : listPreference.getValues()) {
                    final int index = listPreference.findIndexOfValue(value);
                    // A stored value that matches no entry gives index -1 and is skipped.
                    if (index >= 0) {
                        selectedEntries.put(index, listPreference.getEntries()[index]);
                    }
                }

                listPreference.setSummary(CollectionUtils2.join(selectedEntries.values(), ", "));
            }
        } else {
            // Keys of other preference types, and keys findPreference does not find (null), land
            // here and only log.
            logger.debug("Only MultiSelectListPreference changes handled here");
        }
    }
}
