/*
 * Calls the static getScript and addLikelySubtags methods of Android's libcore.icu.ICU class
 * through reflection, looking them up once at class load. When a lookup or a call fails, a warning
 * is logged and a fallback value is returned.
 */
package com.ralvera;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class IcuCompat {
    private static Method getScriptMethod;
    private static Method addLikelySubtagsMethod;

    static {
        try {
            Class<?> icu_class = Class.forName("libcore.icu.ICU");

            if (icu_class != null) {
                getScriptMethod = icu_class.getMethod("getScript", String.class);
                addLikelySubtagsMethod = icu_class.getMethod("addLikelySubtags", String.class);
            }

        } catch (final Exception e) {
            Log.w("ICUCompatIcs", e);
        }
    }

    public static String getScript(final String locale) {
        try {
            if (getScriptMethod != null) {
                // The target is null because the ICU method is static.
                return (String) getScriptMethod.invoke(null, locale);
            }
        } catch (final IllegalAccessException e) {
            Log.w("ICUCompatIcs", e);
        } catch (final InvocationTargetException e) {
            Log.w("ICUCompatIcs", e);
        }

        // Null when the method is unavailable or the call failed.
        return null;
    }

    public static String addLikelySubtags(final String locale) {
        try {
            if (addLikelySubtagsMethod != null) {
                return (String) addLikelySubtagsMethod.invoke(null, locale);
            }
        } catch (final IllegalAccessException e) {
            Log.w("ICUCompatIcs", e);
        } catch (final InvocationTargetException e) {
            Log.w("ICUCompatIcs", e);
        }

        // Falls back to returning the input locale unchanged.
        return locale;
    }
}
