/*
 * Decides whether the UI runs right to left, from the configuration locale's language and, on
 * Android 4.2 and later, from the layout direction. It also reports whether a given line of a
 * laid-out TextView belongs to a right-to-left paragraph.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.ralvera.android.app.WiperApplication;

import java.util.Locale;
import java.util.Set;

public final class RtlUtils {
    private static final ParagraphDirectionFunction RTL_DIRECTION_CHECK = new ParagraphDirectionFunction();
    /**
     * "iw" and "ji" sit beside "he" and "yi" because Java's Locale can report the older codes for
     * Hebrew and Yiddish.
     */
    private static final Set<String> RTL_LANGUAGES = ImmutableSet.of(
        "ar", // Arabic family
        "dv", // Divehi
        "fa", // Persian
        "ha", // Hausa
        "he", // Hebrew
        "iw", // Hebrew
        "ji", // Yiddish
        "ps", // Pashto
        "ur", // Urdu
        "yi" // Yiddish
    );

    @Deprecated
    public static boolean isRtl() {
        // Uses the application's context, so it reflects the app-wide configuration rather than
        // any one activity.
        return isRtlContext(WiperApplication.getInstance());
    }

    public static boolean isRtlContext(Context context) {
        Configuration configuration = Checks.notNull(context).getResources().getConfiguration();
        Locale    locale = configuration.locale;
        String    lang   = locale.getLanguage();
        boolean   isRTL  = RTL_LANGUAGES.contains(lang);
        // The layout direction API exists only from Android 4.2. Before that, the language list
        // alone decides, so an RTL layout forced with a non-RTL language reads as false.
        if (VersionUtils.isJellyBeanMr1OrLater()) {
            isRTL = isRTL || configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRTL;
    }

    public static boolean isRtlLine(TextView view, int lineIndex) {
        // lineIndex must lie in [0, line count). With zero lines, no index passes.
        Checks.checkArgument(lineIndex >= 0 && lineIndex < view.getLineCount());
        // A view that has no layout yet, for example one not measured, gives false instead of
        // failing.
        return Optional.fromNullable(view.getLayout())
                .transform(FunctionCombinators.bindSecond(RTL_DIRECTION_CHECK, lineIndex))
                .or(false);
    }


    static final class ParagraphDirectionFunction implements BinaryFunction<Layout, Integer, Boolean> {
        /**
         * True only when the paragraph holding the line runs right to left; a left-to-right
         * paragraph gives false.
         */
        @Override public final Boolean apply2(Layout layout, Integer lineIndex) {
            int paragraphDirection = layout.getParagraphDirection(lineIndex);
            return paragraphDirection == Layout.DIR_RIGHT_TO_LEFT;
        }
    }
}
