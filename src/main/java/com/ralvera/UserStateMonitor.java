package com.ralvera;

import com.ralvera.android.app.WiperApplication;

/**
 * Held by the application for the life of the process.
 */
public final class UserStateMonitor {
    private final WiperApplication application;

    public UserStateMonitor(final WiperApplication application) {
        this.application = application;
    }
}
