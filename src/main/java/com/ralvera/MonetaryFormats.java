package com.ralvera;

import org.bitcoinj.utils.MonetaryFormat;

/**
 * The fiat formats of the wallet screens.
 */
public final class MonetaryFormats {
    public static final CurrencyRate FIAT_NO_CODE = new CurrencyRate(MonetaryFormat.FIAT.noCode().minDecimals(2), "", 0);

    private MonetaryFormats() {
    }

    public static CurrencyRate forCurrency(String currencyCode) {
        return new CurrencyRate(MonetaryFormat.FIAT.code(0, currencyCode).minDecimals(2), currencyCode, 0);
    }
}
