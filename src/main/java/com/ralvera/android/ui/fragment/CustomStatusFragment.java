/*
 * Runs a settings screen where a signed-in user picks or types a custom status. The preference
 * layout comes from a resource, and the fragment listens for changes to its own shared
 * preferences. Editing the "current" or "own" field, or tapping one of six preset entries, writes
 * the new status into the current user's presence and then closes the host activity. The inherited
 * internalPreferencesUpdate flag marks preference writes made by the fragment itself, so the
 * change listener ignores them. The whole screen is disabled when no user is present.
 */
package com.ralvera.android.ui.fragment;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.google.common.base.Function;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.CurrentUser;

import org.apache.commons.lang3.StringUtils;

public class CustomStatusFragment extends SettingsFragment {

	/**
	 * Keys of the two editable fields; onSharedPreferenceChanged reacts only to these two keys.
	 */
	private static final String CURRENT_KEY = "current";
    private static final String OWN_KEY = "own";
    
    /**
     * Preset keys are built as PRESET_KEY plus an index, so index 3 gives "status_option_3".
     */
    private static final String PRESET_KEY = "status_option_";
    private static final int PRESET_COUNT = 6;

    @Override
	protected void initPreferencesUI() {
        addPreferencesFromResource(R.xml.custom_status);
        initAllSummaries();
        
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        // Without this registration, edits to the "current" and "own" fields would never reach
        // onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        
        // Activate only if user logged in
        preferenceScreen.setEnabled(currentUser.isPresent());
        
        // TrackClickAs only records the tap and returns false, so the edit dialog of these fields
        // still opens as usual.
        preferenceScreen.findPreference(CURRENT_KEY).setOnPreferenceClickListener(new TrackClickAs(MixPanel.Event.SETTINGS_SCREEN_CHANGE_STATUS_TAPPED));
        preferenceScreen.findPreference(OWN_KEY).setOnPreferenceClickListener(new TrackClickAs(MixPanel.Event.SETTINGS_SCREEN_CHANGE_STATUS_TAPPED));
        
        // The loop runs from 1 to PRESET_COUNT inclusive and so covers six presets. Each preset's
        // visible title is the status text it sets. Every key must exist in the layout, or
        // findPreference returns null here.
        for(int i = 1; i <= PRESET_COUNT; i++) {
        	Preference preference = preferenceScreen.findPreference(PRESET_KEY + i);
        	preference.setOnPreferenceClickListener(new SetStatus(preference.getTitle().toString()));
        }
    }
    
    @Override
    protected void initAllSummaries() {
        // Only the direct children of the screen are visited, so preferences nested inside
        // categories get no initSummary call.
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final int count = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            final Preference preference = preferenceScreen.getPreference(i);
            initSummary(preference);
        }
    }
    
    @Override
    protected void updatePreferenceSummary(Preference preference) {
        // Only the "current" edit field is refreshed, and only when a user is present. It shows
        // the live status as both its text and its title, with an empty summary. Every other
        // preference is left as it is.
        if (preference instanceof EditTextPreference && currentUser.isPresent()) {
        	if(StringUtils.equals(preference.getKey(), CURRENT_KEY)) {
        		// Force summary update for status
        		String status = currentUser.get().getPresence().customStatus;
                EditTextPreference editText = (EditTextPreference) preference;
                editText.setText(status);
                editText.setTitle(status);
                editText.setSummary("");
        	}
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
    	if(!internalPreferencesUpdate && (StringUtils.equals(key, CURRENT_KEY) || StringUtils.equals(key, OWN_KEY))) {
    		trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_STATUS_CHANGED);
    		
    		// An empty string is used when the key holds no value.
    		final String newCustomStatus = sharedPreferences.getString(key, "");
    		
    		// Clearing "own" writes the key again, which re-enters this handler at once (on the
    		// main thread); the flag marks that write as the fragment's own, so it is not applied.
    		if(StringUtils.equals(key, OWN_KEY)) {
    			// If updating own status then clear it
    			internalPreferencesUpdate = true;
    			sharedPreferences.edit().putString(key, "").apply();
    			internalPreferencesUpdate = false;
    		}
    		
    		currentUser.transform(new Function<CurrentUser, CurrentUser>() {
				@Override public CurrentUser apply(CurrentUser input) {
					input.setPresence(input.getPresence().withCustomStatus(newCustomStatus));
		    		// The key may be "own". In that case updatePreferenceSummary changes nothing,
		    		// because it only acts on "current".
		    		updatePreferenceSummary(findPreference(key));
		            return input;
				}
    		});
    		
			// The screen closes once any status change is applied, whether it came from a typed
			// field or a preset.
			getActivity().finish();
    	}
    }

    /**
     * Click handler for a preset row. It sets the status given to its constructor, which is the
     * preset's title, and then closes the activity.
     */
    private class SetStatus implements Preference.OnPreferenceClickListener {

		private final String status;
		
		public SetStatus(String status) {
			this.status  = status;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
            // The "current" field is refreshed from the user's presence before the new status is
            // written below.
            updatePreferenceSummary(findPreference(CURRENT_KEY));
            
    		trackingSupport.track(MixPanel.Event.SETTINGS_SCREEN_STATUS_CHANGED);
			currentUser.transform(new Function<CurrentUser, CurrentUser>() {
				@Override public CurrentUser apply(CurrentUser input) {
					input.setPresence(input.getPresence().withCustomStatus(status));
					return input;
				}
			});

			getActivity().finish();
			
			// Returning true marks the click as handled, so no default preference handling
			// follows.
			return true;
		}
    }
    
    /**
     * Click handler that only records the given analytics event for the tapped preference.
     */
    private class TrackClickAs implements Preference.OnPreferenceClickListener {

		private final MixPanel.Event event;
		
		public TrackClickAs(MixPanel.Event event) {
			this.event = event;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
    		trackingSupport.track(event);
			// Returning false lets the preference go on with its default click behaviour, such as
			// opening its dialog.
			return false;
		}
    }
}
