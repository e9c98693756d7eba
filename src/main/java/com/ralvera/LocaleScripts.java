package com.ralvera;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * Default scripts of the languages written right to left; other languages have none here.
 */
public final class LocaleScripts {
    private static final Map<String, String> DEFAULT_SCRIPTS = ImmutableMap.<String, String>builder()
            .put("ar", "Arab").put("fa", "Arab").put("ur", "Arab").put("ps", "Arab").put("sd", "Arab")
            .put("ug", "Arab").put("ku", "Arab").put("he", "Hebr").put("iw", "Hebr").put("yi", "Hebr")
            .put("dv", "Thaa").put("syr", "Syrc")
            .build();

    private LocaleScripts() {
    }

    /** "en_US" -> "en-US". */
    public static String toLanguageTag(String locale) {
        return locale.replace('_', '-');
    }

    /** The default script of the tag's language, or null when it is not one written right to left. */
    public static String getScript(String languageTag) {
        String language = languageTag.split("-")[0].toLowerCase(Locale.US);
        return DEFAULT_SCRIPTS.get(language);
    }
}
