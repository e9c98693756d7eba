/*
 * Keeps one account's app settings in a SharedPreferences file of its own and reads each setting
 * by a fixed key with a built-in default. The async put methods hand the edit to the application's
 * executor, so they return before the value is written. Auto-download checks read a string set
 * from prefs. When that key has never been written, they fall back to the defaults loaded from
 * resources when the object is built.
 */
package com.ralvera;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import java.util.Set;

public final class AppSettings {
    private final Set<String> mobileDataDefaults;
    private final Set<String> wifiDataDefaults;

    public final SharedPreferences prefs;


    /**
     * The prefs file name comes from the account, so each account reads and writes its own file.
     * Both default sets are read from resources once, here, and reused by every check.
     */
    public AppSettings(Context context, UserInfo userInfo) {
        String name = getPrefsName(userInfo);
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mobileDataDefaults = ArrayUtils.toSet(context.getResources().getStringArray(R.array.settings_download_media_mobile_def_values));
        wifiDataDefaults   = ArrayUtils.toSet(context.getResources().getStringArray(R.array.settings_download_media_wifi_def_values));
    }

    /**
     * For example, account name "acct" gives the file "acct.settings".
     */
    public static String getPrefsName(UserInfo userInfo) {
        return userInfo.accountName + ".settings";
    }

    /**
     * The write happens later on the executor, and nothing waits for it. A read made right after
     * this call may still return the old value.
     */
    final void putStringAsync(final String key, final String value) {
        WiperApplication.getInstance().executor.execute(new Runnable() {
            @Override public final void run() {
                prefs.edit().putString(key, value).apply();
            }
        });
    }

    public final void putBooleanAsync(final String key, final boolean value) {
        WiperApplication.getInstance().executor.execute(new Runnable() {
            @Override public final void run() {
                prefs.edit().putBoolean(key, value).apply();
            }
        });
    }

    // Convenient methods
    public final boolean isWipeTooltipShown() {
        // Tooltip flags read false until some code stores true under the same key, for example
        // through putBooleanAsync.
        return prefs.getBoolean("wipe_tooltip_shown", false);
    }

    final boolean isAutoDownloadMobile(String value) {
        // A stored set replaces the defaults entirely; it is not merged with them. An empty stored
        // set therefore turns auto-download off for every value.
        return prefs.getStringSet("auto_download_mobile_data", mobileDataDefaults).contains(value);
    }

    public final boolean isFeedTooltipShown() {
        return prefs.getBoolean("feed_tooltip_shown", false);
    }

    final boolean isAutoDownloadWifi(String value) {
        return prefs.getStringSet("auto_download_wifi_data", wifiDataDefaults).contains(value);
    }

    public final boolean isSoundCall() {
        // Sound, message content, vibration and gallery saving all default to on until a value is
        // stored.
        return prefs.getBoolean("sound_call", true);
    }

    public final boolean isShowMessageContent() {
        return prefs.getBoolean("show_message_content", true);
    }

    public final boolean isVibration() {
        return prefs.getBoolean("vibration", true);
    }

    public final boolean isSaveIncomingToGallery() {
        return prefs.getBoolean("incoming_save_to_gallery", true);
    }
}
