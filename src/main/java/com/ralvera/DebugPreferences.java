/*
 * Adds a developer category to a settings screen, with the current server URL, a logout entry and
 * an entry that sends a test non-fatal report. debugCategory finds that category again by its key.
 * The click listeners are inner classes of an anonymous DebugPreferences, which looks up the
 * fragment's activity when a click happens.
 */
package com.ralvera;

import android.app.Activity;
import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.settings.CrashlyticsSupportRequestThrowable;

import java.util.Iterator;
import com.google.common.base.Function;

public abstract class DebugPreferences {
    /**
     * Binds "__DEBUG__" as the key, so applying it to a group gives an Optional holding the
     * category added below, or absent if it is not there.
     */
    public static final Function<PreferenceGroup, Optional<Preference>> debugCategory = FunctionCombinators.bindSecond(PreferenceFinder.FIND_PREFERENCE, "__DEBUG__");

    /**
     * Gives the listeners the activity to show dialogs on.
     */
    protected abstract Activity getActivity();

    public static void addDebugPreferences(Fragment fragment, PreferenceScreen screen) {
        final Activity activity = fragment.getActivity();
        // The anonymous subclass resolves getActivity when a click happens, not at build time.
        DebugPreferences debugPreferences = new DebugPreferences() {
            @Override
            protected final Activity getActivity() {
                return fragment.getActivity();
            }
        };
        // The category is added to the screen before it gets children, so it is already part of
        // the screen when they are attached.
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setKey("__DEBUG__");
        category.setTitle("Developer options");
        screen.addPreference(category);
        Preference serverUrlPreference = new Preference(activity);
        // This needs a current session; if getCurrentSession returned null, this chain would throw
        // before any preference is added.
        String serverUrl = WiperApplication.getInstance().getCurrentSession().account.getServerUri().toString();
        serverUrlPreference.setTitle("Your server URL");
        serverUrlPreference.setSummary(serverUrl);
        Preference logoutPreference = new Preference(activity);
        logoutPreference.setTitle("Logout");
        // The listeners are non-static inner classes, so they are created through the
        // debugPreferences instance and can reach its getActivity.
        logoutPreference.setOnPreferenceClickListener(debugPreferences.new LogoutClickListener());
        Preference crashPreference = new Preference(activity);
        crashPreference.setTitle("Trigger Crashlytics non-fatal exception");
        crashPreference.setOnPreferenceClickListener(debugPreferences.new CrashTestClickListener());
        // The three entries are added in this order: server URL, logout, crash test.
        Iterator it = ImmutableList.of(serverUrlPreference, logoutPreference, crashPreference).iterator();
        while (it.hasNext()) {
            category.addPreference((Preference) it.next());
        }
    }

    /**
     * Sends a made-up throwable to ErrorReporter without throwing it, so the app keeps running.
     */
    final class CrashTestClickListener implements Preference.OnPreferenceClickListener {
        private CrashTestClickListener() {
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) {
            ErrorReporter.report(new CrashlyticsSupportRequestThrowable("Hm... Something definitively goes wrong here."));
            return true;
        }
    }

    /**
     * Opens the same logout confirmation dialog that ends the session once confirmed.
     */
    final class LogoutClickListener implements Preference.OnPreferenceClickListener {
        private LogoutClickListener() {
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) {
            Activity activity = DebugPreferences.this.getActivity();
            LogoutConfirmDialogFragment logoutDialog = new LogoutConfirmDialogFragment();
            logoutDialog.show(activity.getFragmentManager(), "dialog");
            return true;
        }
    }
}
