/*
 * Supplies a language tag for the device's current configuration locale. The tag is rebuilt on
 * every get from the locale's language and, when one is present, its country as the region; any
 * failure is logged and yields null.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Configuration;

import com.nimbusds.langtag.LangTagException;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Supplier;
import com.nimbusds.langtag.LangTag;

public class LocaleLangTagProvider implements Supplier<LangTag> {

	private static final Logger log = LoggerFactory.getLogger(LocaleLangTagProvider.class);

	private final Context

	context;

	private LocaleLangTagProvider(Context context) {
		this.context = context;
	}

	public static LocaleLangTagProvider create(Context context) {
		return new LocaleLangTagProvider(context);
	}

	private LangTag buildLangTag() {
		Configuration configuration = context.getResources().getConfiguration();
		Locale locale = configuration.locale;
		LangTag result;
		try {
			// The LangTag constructor can throw LangTagException for an unusable language, which
			// also ends in a null result.
			result = new LangTag(locale.getLanguage());

			String region = locale.getCountry();

			if (StringUtils2.hasValue(region)) {
				if (region == null) {
					result.setRegion(null);
				} else {
					// The region must be two letters or three digits, such as "US" or "419";
					// anything else throws, and the catch below turns that into null.
					if (!region.matches("[a-zA-Z]{2}|\\d{3}")) {
						throw new LangTagException("Invalid region subtag: Must be a two-letter ISO 3166-1 code or a three-digit UN M.49 code");
					}
					result.setRegion(region);
				}
			}
		} catch (LangTagException e) {
			// Callers of get must handle a null tag.
			log.error("Failed to produce locale LangTag");
			result = null;
		}

		return result;
	}

	@Override
	public LangTag get() {
		return buildLangTag();
	}
}
