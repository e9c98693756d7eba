/*
 * Runnable that stores one int under a key in the settings' preferences when it runs, using apply
 * rather than a blocking commit.
 */
package com.ralvera;

public final class SaveSettingTask implements Runnable {
    final AppSettings appSettings;
    final String key;
    final int value;

    public SaveSettingTask(AppSettings appSettings, String key, int value) {
        this.appSettings = appSettings;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        appSettings.prefs.edit().putInt(key, value).apply();
    }
}
