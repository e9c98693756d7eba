package com.ralvera;

import org.bitcoinj.utils.MonetaryFormat;

/**
 * The unit bitcoin amounts are shown in: the "btc_precision" setting (0 for BTC, 3 for mBTC).
 */
public enum BitcoinUnit {
    BTC(MonetaryFormat.BTC, 0),
    MBTC(MonetaryFormat.MBTC, 3);

    final MonetaryFormat format;
    final int shift;

    BitcoinUnit(MonetaryFormat format, int shift) {
        this.format = format;
        this.shift = shift;
    }

    public static BitcoinUnit ofShift(int shift) {
        return shift == 3 ? MBTC : BTC;
    }

    public String getLabel() {
        return format.code();
    }

    public String getCode() {
        return getLabel();
    }

    CurrencyRate getCurrencyRate() {
        return new CurrencyRate(format, format.code(), shift);
    }
}
