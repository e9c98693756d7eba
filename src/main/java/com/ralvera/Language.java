/*
 * Wraps a language code in a locale and orders languages with English first and the rest by
 * display name, ignoring case.
 */
package com.ralvera;

import java.util.Locale;

import javax.annotation.Nonnull;

public final class Language implements Comparable {
    public final Locale locale;

    private Language(Locale locale) {
        this.locale = locale;
    }

    /**
     * For example, "fr" builds Locale("fr") with no country part.
     */
    public static Language of(String code) {
        return new Language(new Locale(code));
    }

    private boolean isEnglish() {
        return StringUtils2.equalsIgnoreCase(locale.getLanguage(), "en");
    }

    /**
     * The English check on this object comes first. Other names are compared as display names in
     * the default locale.
     */
    @Override public int compareTo(@Nonnull Object another) {
        Language that = (Language) another;
        if (this.isEnglish()) {
            return -1;
        } else if (that.isEnglish()) {
            return 1;
        } else {
            return this.locale.getDisplayLanguage().compareToIgnoreCase(that.locale.getDisplayLanguage());
        }
    }
}
