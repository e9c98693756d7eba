/*
 * Shows the notification settings and, for five on/off preferences, records an analytics event for
 * each change and copies the new value into the app's storage under the same key. setUpPreferences
 * loads the XML, sets the summaries, attaches one change listener per key and then lets the parent
 * class finish setup. Each listener returns true, so the preference also saves the new value
 * itself.
 */
package com.ralvera;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;

public final class NotificationSettingsFragment extends ObservingPreferenceFragment {
    /**
     * One tracker serves all five listeners below.
     */
    private final MixpanelTracker tracker = new MixpanelTracker();

    public NotificationSettingsFragment() {
    }

    @Override
    public final void setUpPreferences() {
        addPreferencesFromResource(R.xml.notifications);
        updateAllSummaries();
        PreferenceScreen prefScreen = getPreferenceScreen();
        // findPreference returns null for a key missing from the XML, which would throw here, so
        // the notifications XML must define all five keys.
        prefScreen.findPreference("sound_notification").setOnPreferenceChangeListener(new NotificationSoundToggleListener());
        prefScreen.findPreference("sound_call").setOnPreferenceChangeListener(new CallSoundToggleListener());
        prefScreen.findPreference("sound_other").setOnPreferenceChangeListener(new OtherSoundToggleListener());
        prefScreen.findPreference("vibration").setOnPreferenceChangeListener(new VibrationToggleListener());
        prefScreen.findPreference("show_message_content").setOnPreferenceChangeListener(new MessageContentToggleListener());
        // The parent's setup runs last, after the listeners are in place, and updates the
        // summaries again, registers the change listener and enables the screen only when an
        // account is present.
        super.setUpPreferences();
    }

    /**
     * All five listeners follow one pattern: cast to Boolean, send the matching event, store the
     * value under the same key.
     */
    final class MessageContentToggleListener implements Preference.OnPreferenceChangeListener {
        private MessageContentToggleListener() {
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            // The preference must give a Boolean; a null or other type would throw here.
            boolean show = (Boolean) newValue;
            tracker.onEvent(AnalyticsEvents.apnsPreviewToggled(Properties.Toggle.ofBool(show)));
            WiperApplication.getInstance().storage.putBooleanAsync("show_message_content", show);
            // Returning true lets the preference store the new value as well.
            return true;
        }
    }

    final class VibrationToggleListener implements Preference.OnPreferenceChangeListener {
        private VibrationToggleListener() {
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            tracker.onEvent(AnalyticsEvents.vibrationToggled(Properties.Toggle.ofBool(value)));
            WiperApplication.getInstance().storage.putBooleanAsync("vibration", value);
            return true;
        }
    }

    final class OtherSoundToggleListener implements Preference.OnPreferenceChangeListener {
        private OtherSoundToggleListener() {
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            tracker.onEvent(AnalyticsEvents.otherSoundsToggled(Properties.Toggle.ofBool(value)));
            WiperApplication.getInstance().storage.putBooleanAsync("sound_other", value);
            return true;
        }
    }

    final class CallSoundToggleListener implements Preference.OnPreferenceChangeListener {
        private CallSoundToggleListener() {
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            tracker.onEvent(AnalyticsEvents.incomingCallSoundToggled(Properties.Toggle.ofBool(value)));
            WiperApplication.getInstance().storage.putBooleanAsync("sound_call", value);
            return true;
        }
    }

    final class NotificationSoundToggleListener implements Preference.OnPreferenceChangeListener {
        private NotificationSoundToggleListener() {
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            tracker.onEvent(AnalyticsEvents.newMessageSoundToggled(Properties.Toggle.ofBool(value)));
            WiperApplication.getInstance().storage.putBooleanAsync("sound_notification", value);
            return true;
        }
    }
}
