package com.ralvera;

import org.bitcoinj.core.Monetary;
import org.bitcoinj.utils.MonetaryFormat;

import java.math.BigDecimal;

/**
 * How amounts of one currency are shown and read: its code, its decimals and its unit shift
 * (3 for mBTC).
 */
public final class CurrencyRate {
    private final MonetaryFormat format;
    private final String code;
    private final int shift;

    CurrencyRate(MonetaryFormat format, String code, int shift) {
        this.format = format;
        this.code = code;
        this.shift = shift;
    }

    public String code() {
        return code;
    }

    public CharSequence format(Monetary value) {
        return format.format(value);
    }

    public CurrencyRate plainFormat() {
        return new CurrencyRate(format.noCode(), code, shift);
    }

    public CurrencyRate withSign() {
        return new CurrencyRate(format.positiveSign('+'), code, shift);
    }

    /**
     * Reads a decimal amount of this currency as a count of its smallest units, where a whole unit
     * of the base currency has the given number of decimals ("1.5" mBTC with 8 gives 150000).
     */
    public long parse(String value, int decimals) {
        return new BigDecimal(value.trim()).movePointRight(decimals - shift).longValueExact();
    }
}
