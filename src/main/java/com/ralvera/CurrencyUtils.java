/*
 * Currency and string helpers: currencySymbol returns the code itself when Currency rejects it,
 * and startsWithIgnoreCase is a case-insensitive prefix test, so ("Bitcoin", "bit") gives true.
 */
package com.ralvera;

import java.util.Currency;

import javax.annotation.Nonnull;

public final class CurrencyUtils {
    public static String currencySymbol(@Nonnull String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException ignored) {
            return currencyCode;
        }
    }

    public static boolean startsWithIgnoreCase(String string, String substring) {
        return string.regionMatches(true, 0, substring, 0, substring.length());
    }
}
