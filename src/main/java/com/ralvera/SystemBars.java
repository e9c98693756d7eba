/*
 * Reads system bar dimensions from the platform's dimen resources, falling back to fixed pixel
 * values. It sets system UI flags for fullscreen and immersive display according to the running
 * API level. It also guesses whether an on-screen navigation bar exists and whether it sits at the
 * bottom. The navigation bar checks compare real and usable display metrics on Android 4.2 and
 * later, and look for hardware keys before that.
 */
package com.ralvera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class SystemBars {
    /**
     * One scratch TypedValue is shared by all calls instead of being allocated per lookup.
     */
    private static final TypedValue typedValue = new TypedValue();


    public static int getStatusBarHeight(Context context) {
        // Used only when the platform has no "status_bar_height" dimen. It is a raw pixel count,
        // not scaled by density.
        int statusBarHeightHintPixels = 25;
        return getSystemDimen(context, "status_bar_height", statusBarHeightHintPixels);
    }

    /**
     * Looks the name up in the "android" package. getIdentifier returns 0 when it is missing, and
     * the check then selects the fallback.
     */
    private static int getSystemDimen(Context context, String identifier, int defaultValue) {
        int value;
        Resources resources = context.getResources();
        int    resourceId   = resources.getIdentifier(identifier, "dimen", "android");
        if (resourceId > 0) {
            value = resources.getDimensionPixelSize(resourceId);
        } else {
            value = defaultValue;
        }
        return value;
    }

    public static void setFullscreen(View view) {
        int visibility = View.SYSTEM_UI_FLAG_VISIBLE;
        // Before Jelly Bean the layout flags do not exist and visibility is reset to
        // SYSTEM_UI_FLAG_VISIBLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These layout flags let content draw behind the status and navigation bars while the
            // bars stay visible.
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        view.setSystemUiVisibility(visibility);
    }

    public static void setImmersiveMode(View view, boolean fullscreen) {
        int visibility;
        // fullscreen only matters on KitKat and later. There false still reaches the Jelly Bean
        // branch, which hides the bars without the sticky flag, so the next touch brings them
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fullscreen) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            // Before Jelly Bean only hiding the navigation bar is set.
            visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        view.setSystemUiVisibility(visibility);
    }

    public static boolean hasNavigationBar(Activity activity) {
        // Because the width falls back to 48 when its resource is missing, the second test passes
        // whenever an on-screen bar is detected on such a device.
        return (hasOnScreenNavBar(activity) && (hasNavigationBarAtBottom(activity) || getNavigationBarWidth(activity) > 0));
    }

    public static int getNavigationBarWidth(Context context) {
        int navigationBarWidthHintPixels = 48;
        return getSystemDimen(context, "navigation_bar_width", navigationBarWidthHintPixels);
    }

    public static boolean hasNavigationBarAtBottom(Activity activity) {
        // In portrait the bar always counts as at the bottom. In landscape it counts only when the
        // display is at least 600dp tall; on shorter displays it is treated as sitting at the
        // side.
        return hasOnScreenNavBar(activity)
            && ((AndroidHelpers.isLandscape(activity) ? getDisplayDps(activity) >= 600 : true))
            && getNavigationBarHeight(activity) > 0;
    }

    private static int getDisplayDps(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts pixels to dp using 160 dpi as the baseline. Example: 1080 px at 480 dpi gives
        // 1080*160/480 = 360dp, below the 600dp test.
        return displayMetrics.heightPixels * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.densityDpi;
    }

    public static int getNavigationBarHeight(Context context) {
        int navigationBarHeightHintPixels = 48;
        return getSystemDimen(context, "navigation_bar_height", navigationBarHeightHintPixels);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean hasOnScreenNavBar(Activity activity) {
        boolean hasNav;
        if (VersionUtils.isJellyBeanMr1OrLater()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth  = realDisplayMetrics.widthPixels;

            DisplayMetrics displayDisplayMetrics = new DisplayMetrics();
            display.getMetrics(displayDisplayMetrics);
            int displayHeight = displayDisplayMetrics.heightPixels;
            int displayWidth  = displayDisplayMetrics.widthPixels;

            boolean hasWidthDiff  = realWidth - displayWidth > 0;
            boolean hasHeightDiff = realHeight - displayHeight > 0;
            hasNav = hasWidthDiff || hasHeightDiff;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasNav = !hasMenuKey && !hasBackKey;
        }
        return hasNav;
    }

    public static int getActionBarHeight(Context context) {
        int result = 0;
        // Resolves actionBarSize from the current theme. Without that attribute the result stays
        // 0. Otherwise the complex dimension is converted to pixels using the current display
        // metrics.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int          data            = typedValue.data;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            result = TypedValue.complexToDimensionPixelSize(data, displayMetrics);
        }
        return result;
    }
}
