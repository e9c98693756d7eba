package com.ralvera;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

/**
 * Creates launcher intents in a way that works on old and new API levels.
 */
public final class IntentCompat {

    /**
     * Before Honeycomb the intent is built by hand: the MAIN action, the target component and the
     * LAUNCHER category.
     */
    static class IntentCompatBase implements IntentCompatImpl {
        @Override
        public Intent createIntent(ComponentName componentName) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(componentName);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }
    }

    /**
     * From Honeycomb on, the platform method builds the same launcher intent.
     */
    static class IntentCompatHoneycomb extends IntentCompatBase {
        @Override
        public final Intent createIntent(ComponentName componentName) {
            return Intent.makeMainActivity(componentName);
        }
    }

    /**
     * Adds nothing beyond Honeycomb; it still gets its own branch in the version check.
     */
    static final class IntentCompatIcsMr1 extends IntentCompatHoneycomb {
    }

    interface IntentCompatImpl {
        Intent createIntent(ComponentName componentName);
    }

    private static IntentCompatImpl IMPL;

    static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            IMPL = new IntentCompatIcsMr1();
        } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new IntentCompatHoneycomb();
        } else {
            IMPL = new IntentCompatBase();
        }
    }

    /**
     * Makes an intent that starts the given main activity the way the launcher does.
     *
     * @param mainActivity The main activity component that is the target of the intent.
     */
    public static Intent getLauncherIntent(ComponentName mainActivity) {
        return IMPL.createIntent(mainActivity);
    }
}
