/*
 * Settings screen with three sound toggles: notification, call and other sounds. The preferences
 * are loaded from XML and the screen is enabled only when a current user is present. Each toggle
 * has its own listener. It logs an on or off event to analytics, then writes the new boolean to
 * application storage asynchronously under the same key as the preference.
 */
package com.ralvera.android.ui.fragment;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.CodeStyle;

public class SoundsFragment extends SettingsFragment {

    /**
     * These keys serve both as preference keys in the XML and as storage keys.
     */
    public static final String SOUND_NOTIFICATION_KEY = "sound_notification";
    public static final String SOUND_CALL_KEY = "sound_call";
    public static final String SOUND_OTHER_KEY = "sound_other";

    @Override
    protected void initPreferencesUI() {
        addPreferencesFromResource(R.xml.sounds);

        initAllSummaries();

        PreferenceScreen prefScreen = getPreferenceScreen();
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        prefScreen.setEnabled(currentUser.isPresent());

        prefScreen.findPreference(SOUND_NOTIFICATION_KEY)
                .setOnPreferenceChangeListener(new NotificationSoundClicked());

        prefScreen.findPreference(SOUND_CALL_KEY)
                .setOnPreferenceChangeListener(new CallSoundClicked());

        prefScreen.findPreference(SOUND_OTHER_KEY)
                .setOnPreferenceChangeListener(new OtherSoundClicked());
    }

    @Override
    protected void initAllSummaries() {
        // Summaries are left empty on purpose; this overrides the parent's summary setup.
        CodeStyle.noop();
    }

    private class NotificationSoundClicked implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast assumes the preference supplies a Boolean, as a toggle preference does.
            boolean isPlay = (Boolean) newValue;
            trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_TOGGLED_NOTIFY_SOUND(getToggle(isPlay)));

            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_NOTIFICATION_KEY, isPlay);

            // Returning true lets the preference save the new value as well.
            return true;
        }
    }

    private class CallSoundClicked implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isPlay = (Boolean) newValue;
            trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_TOGGLED_CALL_SOUND(getToggle(isPlay)));

            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_CALL_KEY, isPlay);

            return true;
        }
    }

    private class OtherSoundClicked implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean isPlay = (Boolean) newValue;
            trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_TOGGLED_OTHER_SOUND(getToggle(isPlay)));

            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_OTHER_KEY, isPlay);

            return true;
        }
    }

    private static MixPanel.Event.Toggle getToggle (boolean val) {
        return val ? MixPanel.Event.Toggle.ON : MixPanel.Event.Toggle.OFF;
    }

}
