/*
 * Builds a settings screen from the R.xml.settings preference resource and wires each entry to an
 * action: a tracking event, an activity launch, an asynchronous write to app storage, or a dialog.
 * The XML is loaded once, on the first initialize call from onCreateView. Every onResume refetches
 * the current user, subscribes an observer to it and rebinds, which refreshes summaries, registers
 * this fragment as a shared-preference listener and enables the screen only while a user exists.
 * User updates write status and version into default shared preferences, and the resulting change
 * callbacks refresh the summaries. Logout goes through a confirmation dialog that reaches back
 * through its target fragment.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.MixPanel.Event.InvitationMethod;
import com.ralvera.android.app.MixPanel.Event.InvitationSource;
import com.ralvera.android.app.MixPanel.Event.LearnMoreTappedOn;
import com.ralvera.android.app.MixPanel.TrackingSupport;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.contacts.profile.CustomStatusActivity;
import com.ralvera.android.ui.settings.DeleteAccountActivity_;
import com.ralvera.android.ui.contacts.invite.InviteActivity;
import com.ralvera.android.ui.activity.SoundsActivity;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.facebook.FacebookUtils;
import com.ralvera.CurrentUser;
import com.ralvera.LogoutCallback;
import com.ralvera.UiUtils;
import com.ralvera.WiperClient;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ralvera.android.app.MixPanel.Event.CHAT_LEARN_MORE_TAPPED;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_CONTACT_SUPPORT_TAPPED;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_LOGGED_OUT;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_LOGOUT_TAPPED;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_TOGGLED_APNS_PREVIEW;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_TOGGLED_CALL_SOUND;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_TOGGLED_NOTIFY_SOUND;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_TOGGLED_OTHER_SOUND;
import static com.ralvera.android.app.MixPanel.Event.SETTINGS_SCREEN_TOGGLED_VIBRATION;

/**
 * Listens to the default shared preferences, so any write, including those made by
 * setupPreferencesData, refreshes the summary of the preference whose key changed.
 */
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
    private static final Logger log = LoggerFactory.getLogger(SettingsFragment.class);

    /* Preference keys */
    private static final String PROFILE_KEY = "profile";
    /**
     * Keys must match the android:key values in R.xml.settings, since initPreferencesUI finds each
     * entry by key before attaching its listener; the custom status entry is stored under
     * "location".
     */
    private static final String STATUS_KEY = "location";
    private static final String AUTOMATIC_LOCATION_KEY = "automatic_location";
    private static final String SOUND_KEY = "sound";
    /**
     * The five public sound, vibration and message-content keys double as the keys under which the
     * toggle handlers below copy the new values into application storage.
     */
    public static final String SOUND_NOTIFICATION_KEY = "sound_notification";
    public static final String SOUND_CALL_KEY = "sound_call";
    public static final String SOUND_OTHER_KEY = "sound_other";
    public static final String VIBRATION_KEY = "vibration";
    public static final String SHOW_MESSAGE_CONTENT_KEY = "show_message_content";
    public static final String DELETE_ACCOUNT_KEY = "delete_account";
    
    /**
     * Each invitation entry maps to one InvitationMethod in its tracking event: EMAIL, SMS, or
     * OTHER for the social entry.
     */
    private static final String TELL_EMAIL_KEY = "tell_a_friend_email";
    private static final String TELL_SMS_KEY = "tell_a_friend_sms";
    private static final String TELL_SOCIAL_KEY = "tell_a_friend_social";
    private static final String LEARN_MORE_KEY = "learn_more";
    
    private static final String CONTACT_SUPPORT_KEY = "contact_support";
    /**
     * The version entry gets the same "name (code)" string twice: once as its stored value in
     * setupPreferencesData, and once as its summary in initAllSummaries.
     */
    private static final String VERSION_KEY = "version";
    private static final String LOGOUT_KEY = "logout";

    /* Internal */
    private boolean initialized;
    protected boolean internalPreferencesUpdate;
    
    /**
     * Resolved at construction and again in every onResume; while absent, the screen is disabled
     * and no user data is written.
     */
    protected Optional<CurrentUser> currentUser = UiUtils.getCurrentUser();
    /**
     * Kept as one instance so the object that onResume adds is the same one that onStop and
     * onDestroy remove.
     */
    protected final Observer<CurrentUser> currentUserObserver = new CurrentUserObserver();
    
    /**
     * Bound to the host activity in onAttach and released in onDetach; all events from this
     * fragment and its logout dialog go through it.
     */
    protected final TrackingSupport trackingSupport = new TrackingSupport();


    @Override
    public void onResume() {
        super.onResume();
        
        // May be initialized before current user initialization
        // Subscribe to current user updates
        currentUser = UiUtils.getCurrentUser();
        // If the user becomes available only after construction, this is where the fragment first
        // subscribes; later updates then run setupPreferencesData through the observer.
        if (currentUser.isPresent()) {
            currentUser.get().addObserver(currentUserObserver);
        }

        // Normally onCreateView has already run initialize, so this call only rebinds: it
        // refreshes summaries, registers the listener and re-evaluates enabled state for the
        // freshly fetched user.
        initialize();
    }
    
    @Override
    public void onStop() {
        // Unsubscribing on stop keeps user updates that arrive while the screen is hidden from
        // writing preferences; onResume subscribes again.
        if (currentUser.isPresent()) {
            currentUser.get().removeObserver(currentUserObserver);
        }
        
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in bindPreferencesUI, so a destroyed view no longer gets
        // summary updates.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        super.onDestroyView();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Gives the tracker its activity before any click handler can fire.
        trackingSupport.onCreated(activity);
    }

    @Override
    public void onDetach() {
        // Released before super.onDetach, mirroring the order in onAttach.
        trackingSupport.onDestroy();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is the first initialize call in the lifecycle, ahead of onResume. It loads the XML
        // and, if a user existed at construction, writes that user's data.
        initialize();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initialize() {
        // The flag keeps the XML load to once per fragment instance; calling
        // addPreferencesFromResource again would append the same preferences a second time.
        if (!initialized) {
            initialized = true;
            
            // Written before the XML is loaded, so the first summary pass runs after the status
            // and version are already stored.
            if (currentUser.isPresent()) {
                setupPreferencesData(currentUser.get());
            }
            
            initPreferencesUI();
        }
        
        // Runs on every call, so each resume rechecks summaries and enabled state even when setup
        // is skipped.
        bindPreferencesUI();
    }


    @Override
    public void onDestroy() {
        if (currentUser.isPresent()) {
            currentUser.get().removeObserver(currentUserObserver);
        }
        
        super.onDestroy();
    }

    /**
     * The parameter shadows the field, so the values come from whichever user is passed in, either
     * by initialize or by the observer.
     */
    private void setupPreferencesData(CurrentUser currentUser) {
        Activity activity = getActivity();
        // An observer update can arrive while no activity is attached; in that case the write is
        // skipped.
        if (activity != null) {
            BuildInfo buildInfo = new BuildInfo(WiperApplication.getInstance());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    
            internalPreferencesUpdate = true;
            // Turns automatic location off and stores the custom status and version string; apply
            // saves in the background but notifies registered listeners, so the matching summaries
            // refresh through onSharedPreferenceChanged.
            preferences.edit()
                .putBoolean(AUTOMATIC_LOCATION_KEY, false)
                .putString(STATUS_KEY, currentUser.getPresence().customStatus)
                .putString(VERSION_KEY, concatVersionAndBuild(buildInfo))
                .apply();
            internalPreferencesUpdate = false;
        }
    }
    
    protected void initPreferencesUI() {
        // Every findPreference below depends on this resource having been added first.
        addPreferencesFromResource(R.xml.settings);
        initAllSummaries();
        
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Click listeners handle the entries that navigate or open dialogs; each returns true to
        // mark the click as handled.
        preferenceScreen.findPreference(PROFILE_KEY).setOnPreferenceClickListener(new ProfileClicked());
        preferenceScreen.findPreference(CONTACT_SUPPORT_KEY).setOnPreferenceClickListener(new ContactSupportClicked());
        preferenceScreen.findPreference(LOGOUT_KEY).setOnPreferenceClickListener(new LogoutClicked());
        preferenceScreen.findPreference(LEARN_MORE_KEY).setOnPreferenceClickListener(new LearnMoreClicked());
        
        // Tell a friend
        preferenceScreen.findPreference(TELL_EMAIL_KEY).setOnPreferenceClickListener(new TellEmailClicked());
        preferenceScreen.findPreference(TELL_SMS_KEY).setOnPreferenceClickListener(new TellSmsClicked());
        preferenceScreen.findPreference(TELL_SOCIAL_KEY).setOnPreferenceClickListener(new TellSocialClicked());

        // Custom status
        preferenceScreen.findPreference(STATUS_KEY).setOnPreferenceClickListener(new StatusClicked());
        
        // Notification section
        preferenceScreen.findPreference(SOUND_NOTIFICATION_KEY).setOnPreferenceChangeListener(new NotificationSoundClicked());
        // Change listeners, unlike the click listeners, receive the proposed value before the
        // framework saves it; each toggle handler tracks it and copies it to app storage.
        preferenceScreen.findPreference(SOUND_CALL_KEY).setOnPreferenceChangeListener(new CallSoundClicked());
        preferenceScreen.findPreference(SOUND_OTHER_KEY).setOnPreferenceChangeListener(new OtherSoundClicked());
        
        preferenceScreen.findPreference(VIBRATION_KEY).setOnPreferenceChangeListener(new VibrationClicked());
        preferenceScreen.findPreference(SHOW_MESSAGE_CONTENT_KEY).setOnPreferenceChangeListener(new ShowMessageContentClicked());
        
        preferenceScreen.findPreference(DELETE_ACCOUNT_KEY).setOnPreferenceClickListener(new DeleteAccountClicked());
        
        // Binds at the end of the first setup; initialize then binds once more.
        bindPreferencesUI();
    }

    protected void bindPreferencesUI() {
        // Summaries are refreshed on every bind, so values changed while no listener was
        // registered show up on resume.
        initAllSummaries();
        
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Registered on each bind and unregistered only in onDestroyView.
        preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // While no current user is present, every entry is disabled, logout and contact support
        // included.
        preferenceScreen.setEnabled(currentUser.isPresent());
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen;
        // updatePreferenceSummary then changes nothing.
        Preference preference = findPreference(key);
        updatePreferenceSummary(preference);
    }
    
    protected void initAllSummaries() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Counts only top-level entries; initSummary descends into categories.
        int preferencesCount = preferenceScreen.getPreferenceCount();
        
        for (int i = 0; i < preferencesCount; ++i) {
            initSummary(preferenceScreen.getPreference(i));
        }
        
        // Set after the loop, so these fixed summaries replace whatever the generic pass gave the
        // version and contact-support entries.
        BuildInfo buildInfo = new BuildInfo(WiperApplication.getInstance());
        findPreference(VERSION_KEY).setSummary(concatVersionAndBuild(buildInfo));
        findPreference(CONTACT_SUPPORT_KEY).setSummary(getResources().getString(R.string.contact_support));
    }

    protected void initSummary(Preference preference) {
        // Recurses only into PreferenceCategory. Any other preference, group or not, has just its
        // own summary updated, and its children are not visited.
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
            
            for (int i = 0; i < preferenceCategory.getPreferenceCount(); ++i) {
                initSummary(preferenceCategory.getPreference(i));
            }
        }
        else {
            updatePreferenceSummary(preference);
        }
    }

    /**
     * Updates a preference's summary [value] to reflect its new value.
     */
    protected void updatePreferenceSummary(Preference preference) {
        // A ListPreference shows the label of its selected entry, not the stored value; getEntry
        // is null when the stored value matches no entry.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
        // An EditTextPreference shows its raw text.
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }
        
        // Checked last, so the user's custom status overrides any text stored under the status
        // key; a null preference fails all three checks, because instanceof is false for null.
        if (preference != null && StringUtils.equals(preference.getKey(), STATUS_KEY) && currentUser.isPresent()) {
            preference.setSummary(currentUser.get().getPresence().customStatus);
        }
    }

    private static String concatVersionAndBuild(BuildInfo buildInfo) {
        // A version name of "1.4" and a code of 20 give "1.4 (20)".
        return buildInfo.getVersionName() + " (" + buildInfo.getVersionCode() + ")";
    }

    private static MixPanel.Event.Toggle getToggle(boolean value) {
        // Maps a checkbox state to the tracking enum: true gives ON, false gives OFF.
        return value ? MixPanel.Event.Toggle.ON : MixPanel.Event.Toggle.OFF;
    }
    
    private class DeleteAccountClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Tracked before the activity starts, so the tap is counted even if the user backs
            // out.
            trackingSupport.track(MixPanel.Event.DELETE_ACCOUNT_TAPPED);
            
            Intent intent = new Intent(SettingsFragment.this.getActivity(), DeleteAccountActivity_.class);
            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task,
            // clearing activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
            return true;
        }
    }
    
    private class ShowMessageContentClicked implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast expects a two-state preference that reports a Boolean; any other value type
            // throws ClassCastException.
            boolean value = (Boolean) newValue;
            trackingSupport.track(SETTINGS_SCREEN_TOGGLED_APNS_PREVIEW(getToggle(value)));
            // Copied into application storage asynchronously; returning true also lets the
            // framework save the value to shared preferences.
            WiperApplication.getInstance().storage.putBooleanAsync(SHOW_MESSAGE_CONTENT_KEY, value);
            return true;
        }
    }
    
    private class VibrationClicked implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            // Same track-copy-accept pattern, under the vibration event and key.
            trackingSupport.track(SETTINGS_SCREEN_TOGGLED_VIBRATION(getToggle(value)));
            WiperApplication.getInstance().storage.putBooleanAsync(VIBRATION_KEY, value);
            return true;
        }
    }
    
    private class OtherSoundClicked implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            // Same pattern for the other-sounds toggle.
            trackingSupport.track(SETTINGS_SCREEN_TOGGLED_OTHER_SOUND(getToggle(value)));
            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_OTHER_KEY, value);
            return true;
        }
    }
    
    private class CallSoundClicked implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            // Same pattern for the call-sound toggle.
            trackingSupport.track(SETTINGS_SCREEN_TOGGLED_CALL_SOUND(getToggle(value)));
            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_CALL_KEY, value);
            return true;
        }
    }
    
    private class NotificationSoundClicked implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (Boolean) newValue;
            // Same pattern for the notification-sound toggle.
            trackingSupport.track(SETTINGS_SCREEN_TOGGLED_NOTIFY_SOUND(getToggle(value)));
            WiperApplication.getInstance().storage.putBooleanAsync(SOUND_NOTIFICATION_KEY, value);
            return true;
        }
    }
    
    private class SoundsClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(SettingsFragment.this.getActivity(), SoundsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
            return true;
        }
    }
    
    private class StatusClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // This fragment does not read a result from the activity; the status summary is
            // refreshed from the current user when an update reaches the observer.
            Intent intent = new Intent(SettingsFragment.this.getActivity(), CustomStatusActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
            return true;
        }
    }
    
    private class ProfileClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opening the profile is left entirely to UiUtils, given the host activity.
            UiUtils.openMyProfile(getActivity());
            return true;
        }
    }
    
    private class TellSocialClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Social sharing is tracked with InvitationMethod.OTHER.
            trackingSupport.track(MixPanel.Event.INVITED_USER(InvitationSource.TELL_A_FRIEND_SETTINGS, InvitationMethod.OTHER));
            UiUtils.inviteOnSocialNetwork(getActivity());
            return true;
        }
    }
    
    private class TellSmsClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            trackingSupport.track(MixPanel.Event.INVITED_USER(InvitationSource.TELL_A_FRIEND_SETTINGS, InvitationMethod.SMS));
            // The entry point is passed on as Properties.InvitationSource, and the view type
            // selects the SMS invite list.
            InviteActivity.start(getActivity(), Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_SMS);
            return true;
        }
    }
    
    private class TellEmailClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            trackingSupport.track(MixPanel.Event.INVITED_USER(InvitationSource.TELL_A_FRIEND_SETTINGS, InvitationMethod.EMAIL));
            // Same invite screen and source as SMS; the view type selects the email list.
            InviteActivity.start(getActivity(), Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_EMAIL);
            return true;
        }
    }
    
    private class LearnMoreClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            trackingSupport.track(CHAT_LEARN_MORE_TAPPED(LearnMoreTappedOn.SETTINGS_SCREEN));
            // The link comes from a string resource and opens through the application's browser
            // helper.
            WiperApplication.openInBrowser(Uri.parse(getResources().getString(R.string.settings_learn_more_link)));
            return true;
        }
    }
    
    /**
     * Uses the activity it is attached to for the dialog, the Facebook logout and the progress and
     * error dialogs, and tracks through its target settings fragment. Public and static, so the
     * framework can make it again when the activity is re-created (e.g. on rotation).
     */
    public static class LogoutDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured as final so the button listener uses the activity that built the dialog;
            // tracking in that listener reaches the settings fragment through getTargetFragment,
            // which LogoutClicked sets.
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.logout_logout, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SettingsFragment) getTargetFragment()).trackingSupport.track(SETTINGS_SCREEN_LOGGED_OUT);
                        // The Facebook session is cleared whether or not a client session exists.
                        FacebookUtils.facebookLogout(activity);
                        
                        final WiperApplication application = WiperApplication.getInstance();
                        
                        final WiperClient client = application.getCurrentSession();
                        
                        // With no current session, no server logout is attempted; only the
                        // activity stack is cleared.
                        if (client == null) {
                            WiperApplication.getInstance().clearActivityStack();
                        }
                        else {
                            // The returned future drives both the progress dialog and the
                            // completion callback.
                            final ListenableFuture<Void> logoutResult = client.logout(true);
                            
                            // The progress dialog is tied to the same future.
                            ProgressDialogFragment.show(activity, R.string.logging_out_title, R.string.logging_out_text, logoutResult);
                            
                            // LogoutCallback runs on the application's executor once the future
                            // completes, holding the application, activity and client it needs.
                            Futures.addCallback(logoutResult, new LogoutCallback(application, activity, client), application.getExecutor());
                        }
                    }
                })
                .create();
        }
    }
    
    private class LogoutClicked implements OnPreferenceClickListener {
        /**
         * Tag under which the dialog is added to the activity's fragment manager.
         */
        public static final String TAG = "dialog";

        @Override
        public boolean onPreferenceClick(Preference preference) {
            trackingSupport.track(SETTINGS_SCREEN_LOGOUT_TAPPED);
            
            Activity activity = getActivity();
            DialogFragment dialog = new LogoutDialogFragment();
            // Makes this fragment the dialog's target, which is how the dialog reaches the
            // fragment's tracker; the dialog does not read the request code.
            dialog.setTargetFragment(SettingsFragment.this, 0);
            dialog.show(activity.getFragmentManager(), TAG);
            
            return true;
        }
    }
    
    private class ContactSupportClicked implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The tap is tracked before the support dialog is shown.
            trackingSupport.track(SETTINGS_SCREEN_CONTACT_SUPPORT_TAPPED);
            ContactSupportDialogFragment.show(getActivity());
            
            return true;
        }
    }
    
    private class CurrentUserObserver implements Observer<CurrentUser> {
        @Override
        public void handleUpdate(CurrentUser updatedObject) {
            // Each user update rewrites the status, the version and the automatic-location flag;
            // the preference change callbacks that follow refresh the summaries.
            setupPreferencesData(updatedObject);
        }
    }
    
}
