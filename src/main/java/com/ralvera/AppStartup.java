package com.ralvera;

/**
 * The application's start-up hook; nothing in this version needs to run here.
 */
public final class AppStartup {
    private AppStartup() {
    }

    public static void init() {
    }
}
