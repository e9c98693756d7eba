/*
 * Decides whether a locale's language is written right to left by checking its language code
 * against a fixed set. The no-argument, Context and Configuration overloads all lead down to the
 * Locale check. The set lists both "he"/"iw" and "yi"/"ji" because Java's Locale can report the
 * old codes for Hebrew and Yiddish.
 */
package com.ralvera.android.utils.countries;

import android.content.Context;
import android.content.res.Configuration;

import com.google.common.collect.ImmutableSet;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.CodeStyle;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public final class LanguageSupportUtils {
	private static final Set<String> RTL = initRTLLangSet();

	@SuppressWarnings("HardCodedStringLiteral")
	private static Set<String> initRTLLangSet() {
		return ImmutableSet.of("ar", // Arabic
		                       "dv", // Divehi
		                       "fa", // Persian
		                       "ha", // Hausa
		                       "he", // Hebrew
		                       "iw", // Hebrew old code
		                       "ji", // Yiddish old code
		                       "ps", // Pushto
		                       "ur", // Urdu
		                       "yi"  // Yiddish
		);
	}

	/**
	 * A private constructor, so the class only offers static checks and is never instantiated.
	 */
	private LanguageSupportUtils() {
		CodeStyle.stub();
	}

	@Deprecated
	public static boolean isRTL() {
		return isRTL(WiperApplication.getInstance());
	}

	public static boolean isRTL(Context context) {
		return isRTL(Validate.notNull(context).getResources().getConfiguration());
	}

	public static boolean isRTL(Configuration configuration) {
		// Only the configuration's primary locale field is checked.
		return isRTL(configuration.locale);
	}

	private static boolean isRTL(Locale locale) {
		// getLanguage drops the region, so a locale "ar_EG" checks "ar" and gives true.
		return RTL.contains(locale.getLanguage());
	}
}
