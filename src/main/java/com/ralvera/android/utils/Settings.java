/*
 * Stores app settings in a private SharedPreferences file named after the package. Reads go
 * straight to the preferences and use a fixed default for each key. Every write, including
 * clearPreferences, is queued onto a sequential executor that wraps the application's background
 * executor, so writes run off the calling thread in the order they were called. A getter called
 * right after a setter can therefore still return the old value. The overall sound setting
 * combines three separate flags.
 */
package com.ralvera.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;

import java.util.concurrent.Executor;

public final class Settings {
    private static final String CONFIRM_WIPE_KEY = "confirm_wipe";
    private static final String COUNTRY_CODE_KEY = "country_code";
    private static final String COUNTRY_NAME_KEY = "country_name";
    private static final String FACEBOOK_INVITE_KEY = "facebook_invite";
    private static final String PREFERENCES_KEY = ".settings";

    private final SharedPreferences preferences;
    /**
     * Runs the edits one at a time, in the order they were queued, on the background executor.
     */
    private final Executor writes = MoreExecutors.newSequentialExecutor(WiperApplication.getInstance().getBackgroundTaskExecutor());


    public Settings(Context context, BuildInfo buildInfo) {
        // The package name plus ".settings" gives the file name, so a package "a.b" reads and
        // writes "a.b.settings"; MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences(buildInfo.getPackageName() + PREFERENCES_KEY, Context.MODE_PRIVATE);
    }


    /**
     * Queues three separate writes, in the order notification, other, call, so a read taken
     * between them can see a mix of old and new flags.
     */
    public void setSound(boolean value) {
        setNotificationSound(value);
        setOtherSound(value);
        setCallSound(value);
    }

    /**
     * True only when all three flags are on; each defaults to true, so this stays true until any
     * one of them has been stored as false.
     */
    public boolean isSoundOn() {
        return isNotificationSoundOn() && isOtherSoundOn() && isCallSoundOn();
    }

    public void setOtherSound(boolean value) {
        setBoolean("sound_other", value);
    }

    public boolean isOtherSoundOn() {
        return preferences.getBoolean("sound_other", true);
    }

    public void setCallSound(boolean value) {
        setBoolean("sound_call", value);
    }

    public boolean isCallSoundOn() {
        return preferences.getBoolean("sound_call", true);
    }

    public void setNotificationSound(boolean value) {
        setBoolean("sound_notification", value);
    }

    public boolean isNotificationSoundOn() {
        return preferences.getBoolean("sound_notification", true);
    }

    public void setShowMessageContent(boolean value) {
        setBoolean("show_message_content", value);
    }

    public boolean isShowMessageContent() {
        return preferences.getBoolean("show_message_content", true);
    }

    /**
     * Stores false, and isWipeConfirmationEnabled defaults to true, so it reads true until this is first
     * called and false afterwards.
     */
    public void disableWipeConfirmation() {
        setBoolean(CONFIRM_WIPE_KEY, false);
    }

    public boolean isWipeConfirmationEnabled() {
        return preferences.getBoolean(CONFIRM_WIPE_KEY, true);
    }

    public void setFacebookInvite(boolean invite) {
        setBoolean(FACEBOOK_INVITE_KEY, invite);
    }

    public boolean isFacebookInvite() {
        return preferences.getBoolean(FACEBOOK_INVITE_KEY, false);
    }

    /**
     * These are two queued writes, each with its own editor, not one edit, so a read between them
     * can see the new code paired with the old name.
     */
    public void setCountryInfo(String countryCode, String countryName) {
        setString(COUNTRY_CODE_KEY, countryCode);
        setString(COUNTRY_NAME_KEY, countryName);
    }

    public String getCountryCode() {
        // Returns an empty string until setCountryInfo's write has run.
        return preferences.getString(COUNTRY_CODE_KEY, "");
    }

    public String getCountryName() {
        return preferences.getString(COUNTRY_NAME_KEY, "");
    }

    public void setVibration(boolean value) {
        setBoolean("vibration", value);
    }

    public boolean isVibration() {
        return preferences.getBoolean("vibration", true);
    }


    /**
     * Each call makes its own editor and calls apply, which updates the in-memory values first and
     * writes to disk later, off this executor.
     */
    private void setBoolean(final String key, final boolean value) {
        writes.execute(new Runnable() {
            @Override
            public void run() {
                preferences.edit().putBoolean(key, value).apply();
            }
        });
    }

    private void setString(final String key, final String value) {
        writes.execute(new Runnable() {
            @Override
            public void run() {
                preferences.edit().putString(key, value).apply();
            }
        });
    }

    /**
     * Like the setters this edits on the background executor, so the clear is queued behind any
     * writes already waiting there.
     */
    public void clearPreferences() {
        writes.execute(new Runnable() {
            @Override
            public void run() {
                // clear drops every key in this settings file, so every getter falls back to its
                // default once this has run.
                SharedPreferences.Editor editor = preferences.edit();

                editor.clear();
                editor.apply();
            }
        });
    }
}
