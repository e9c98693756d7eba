package com.ralvera;

import android.view.View;

import java.util.Locale;

public final class LocaleDirection {

    /**
     * Locale with an empty language and country; treated as "no locale" and mapped to
     * left-to-right.
     */
    public static final Locale EMPTY_LOCALE = new Locale("", "");
    // Scripts with RTL directionality
    private static String ARABIC_SCRIPT = "Arab";
    private static String HEBREW_SCRIPT = "Hebr";

     /**
     * Returns layout views direction for locale
     * @param curLocale current locale
     * @return layout direction: {@link View#LAYOUT_DIRECTION_RTL} or {@link View#LAYOUT_DIRECTION_LTR}
     */
    public static int getTextDirection (Locale curLocale) {
        // A null or empty locale returns LTR straight away, so the calls below never see one.
        if (curLocale == null || curLocale.equals(EMPTY_LOCALE)) {
            return View.LAYOUT_DIRECTION_LTR;
        }
        // Script lookup goes through LocaleScripts, keyed by the tag converted from the locale's
        // toString form.
        final String languageTag = LocaleScripts.toLanguageTag(curLocale.toString());

        final String defaultScript = LocaleScripts.getScript(languageTag);
        if (defaultScript == null) {
            // if no provided in map use directionality flags for first char in language display name
            final String languageDisplayName = curLocale.getDisplayName(curLocale);
            // Throws StringIndexOutOfBoundsException if the display name is empty. Only the first
            // character is checked, so a name whose first character is RTL, for example Hebrew or
            // Arabic, gives RTL.
            final char firstLetter = languageDisplayName.charAt(0);
            final byte directionality = Character.getDirectionality(firstLetter);
            return (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) ?
                    View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;

        } else if (defaultScript.equalsIgnoreCase(ARABIC_SCRIPT)
                || defaultScript.equalsIgnoreCase(HEBREW_SCRIPT)) {
            return View.LAYOUT_DIRECTION_RTL;
        }

        return View.LAYOUT_DIRECTION_LTR;
    }
}
