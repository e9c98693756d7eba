package com.ralvera;

import android.os.Build;

/**
 * API level checks. "Modern" means Jelly Bean (API 16) or later, the first level ExoPlayer runs on.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isIcsMr1OrNewer() {
        return atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
    }

    public static boolean hasIceCreamSandwichMr1() {
        return isIcsMr1OrNewer();
    }

    public static boolean isJellyBeanOrLater() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isJellyBeanMr1OrLater() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return isJellyBeanMr1OrLater();
    }

    public static boolean isLollipopOrLater() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isModernApi() {
        return isJellyBeanOrLater();
    }

    public static boolean hasModernApi() {
        return isModernApi();
    }

    public static boolean isModernDevice() {
        return isModernApi();
    }

    public static boolean isExoPlayerSupported() {
        return isModernApi();
    }

    public static boolean supportsStyledMenuItems() {
        return isIcsMr1OrNewer();
    }

    public static boolean isPreloadDisabled() {
        return false;
    }
}
