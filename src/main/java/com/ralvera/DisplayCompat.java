/*
 * Caches one display helper per Context. It picks a DisplayManager-backed variant on API 17 and
 * newer and a WindowManager-backed one on older versions.
 */
package com.ralvera;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import java.util.WeakHashMap;

public abstract class DisplayCompat {

    /**
     * Weak keys let a Context be collected, and its cache entry disappears with it.
     */
    private static final WeakHashMap<Context, DisplayCompat> instances = new WeakHashMap<>();

    DisplayCompat() {
    }

    public static DisplayCompat getInstance(Context context) {
        // Holding the map's lock across lookup and insert ensures that concurrent callers for the
        // same Context share one instance.
        synchronized (instances) {
            DisplayCompat instance = instances.get(context);
            if (instance == null) {
                // JELLY_BEAN_MR1 is API level 17, the first level with the display service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    instance = new DisplayManagerImpl(context);
                } else {
                    instance = new WindowManagerImpl(context);
                }
                instances.put(context, instance);
            }
            return instance;
        }
    }


    static final class DisplayManagerImpl extends DisplayCompat {

        private final Object displayService;

        public DisplayManagerImpl(Context context) {
            displayService = context.getSystemService(Context.DISPLAY_SERVICE);
        }
    }

    static final class WindowManagerImpl extends DisplayCompat {

        private final WindowManager windowManager;

        public WindowManagerImpl(Context context) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

    }
}
