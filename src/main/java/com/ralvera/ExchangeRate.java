package com.ralvera;

/**
 * A bitcoin-to-fiat rate and the ticker it came from.
 */
public final class ExchangeRate {
    public final org.bitcoinj.utils.ExchangeRate rate;
    public final String source;

    public ExchangeRate(org.bitcoinj.utils.ExchangeRate rate, String source) {
        this.rate = rate;
        this.source = source;
    }

    public String getCurrencyCode() {
        return rate.fiat.currencyCode;
    }
}
