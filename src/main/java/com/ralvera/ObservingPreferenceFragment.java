/*
 * A base settings fragment that keeps its summaries in step with the stored values and enables the
 * screen only when a current user exists. onStart reads the current user again, observes it and
 * calls ensureInitialized, which runs setUpPreferences once for each instance and otherwise
 * refreshes summaries and the change listener. onStop removes the observer and onDestroyView
 * unregisters the change listener. Subclasses load their XML in setUpPreferences and then call
 * this class's version.
 */
package com.ralvera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class ObservingPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected final ValueObserver<CurrentUser> accountObserver;
    /**
     * Read at construction and read again in every onStart; the Optional is absent when there is
     * no current user.
     */
    public Optional<CurrentUser> account = UiUtils.getCurrentUser();
    public final MixpanelTracker dispatcher = new MixpanelTracker();
    private boolean initialized = false;

    public ObservingPreferenceFragment() {
        this.accountObserver = new AccountObserver();
    }

    /**
     * Refreshes summaries, registers this fragment for changes and enables or disables the whole
     * screen by whether an account is present.
     */
    private void initPreferences() {
        updateAllSummaries();
        final PreferenceScreen screen = getPreferenceScreen();
        screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        screen.setEnabled(this.account.isPresent());
    }

    public void setUpPreferences() {
        initPreferences();
    }

    /**
     * ListPreference shows its chosen entry's label and EditTextPreference its text; any other
     * type, or null from a failed lookup, keeps its summary as is.
     */
    public void updateSummary(final Preference preference) {
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        } else if (preference instanceof EditTextPreference) {
            final EditTextPreference editTextPref = (EditTextPreference) preference;
            preference.setSummary(editTextPref.getText());
        }
    }

    public void onAccountChanged(final CurrentUser account) {
        // Has no effect; the account is not used here.
        (new Object[1])[0] = account;
    }

    public void updateAllSummaries() {
        final PreferenceScreen screen = getPreferenceScreen();
        final int numberOfPreferences = screen.getPreferenceCount();
        for (int i = 0; i < numberOfPreferences; ++i) {
            updatePreferenceRecursively(screen.getPreference(i));
        }
    }

    public final void updatePreferenceRecursively(final Preference preference) {
        // Only categories are walked into; a nested PreferenceScreen goes to updateSummary, which
        // leaves it as is.
        if (preference instanceof PreferenceCategory) {
            final PreferenceCategory category = (PreferenceCategory) preference;

            for (int i = 0; i < category.getPreferenceCount(); ++i) {
                final Preference nested = category.getPreference(i);
                updatePreferenceRecursively(nested);
            }
        } else {
            updateSummary(preference);
        }
    }

    public final ChatMapNavigator getNavigator() {
        final Activity activity = getActivity();
        // The host's navigator is used when it is a WiperActivity, otherwise the application-wide
        // one.
        return activity instanceof WiperActivity ? ((WiperActivity) activity).navigator : WiperApplication.getInstance().navigator;
    }

    /**
     * The initialized flag makes the account callback and setUpPreferences run only on the first
     * start of this instance.
     */
    public final void ensureInitialized() {
        if (!this.initialized) {
            this.initialized = true;
            if(this.account.isPresent()) {
                onAccountChanged(account.get());
            }
            setUpPreferences();
        }

        // Runs on every start, so a later start refreshes summaries and the enabled state for the
        // account read in onStart.
        initPreferences();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        MixpanelTracker.ignoreContext(activity);
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in initPreferences.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys not on this screen give null, which updateSummary ignores.
        updateSummary(findPreference(key));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reading the user again here means onStop removes the observer from the same object it
        // was added to.
        this.account = UiUtils.getCurrentUser();
        if (this.account.isPresent()) {
            this.account.get().addObserver(this.accountObserver);
        }
        ensureInitialized();
    }

    @Override
    public void onStop() {
        // Removes the observer added in onStart.
        if (this.account.isPresent()) {
            this.account.get().removeObserver(this.accountObserver);
        }
        super.onStop();
    }

    final class AccountObserver implements ValueObserver<CurrentUser> {
        private AccountObserver() {
        }

        @Override
        public final void handleUpdate(final CurrentUser account) {
            ObservingPreferenceFragment.this.onAccountChanged(account);
        }
    }
}
