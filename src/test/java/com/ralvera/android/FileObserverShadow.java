package com.ralvera.android;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.IOException;

/**
 * FileObserver's native side (inotify), played as Android plays it: watching a directory that does
 * not exist (yet) watches nothing, where Robolectric's own shadow throws. The app's start watches
 * Pictures/Screenshots, which a fresh device (and Robolectric's external storage) lacks.
 * Registered for every test in robolectric.properties.
 */
@Implements(FileObserver.class)
public class FileObserverShadow extends ShadowFileObserver {
    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        try {
            super.startWatching();
        } catch (IOException e) {
            // Android logs the failed watch and goes on without events.
        }
    }
}
