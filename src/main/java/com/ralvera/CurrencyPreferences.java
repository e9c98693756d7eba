package com.ralvera;

import android.content.SharedPreferences;

import com.ralvera.wallet.util.AnonymizeTransaction;

import org.bitcoinj.core.Coin;
import org.bitcoinj.utils.Fiat;

import java.util.Currency;
import java.util.Locale;

/**
 * The wallet's settings in the default shared preferences: local currency, bitcoin unit, whether
 * balances show in the local currency, the anonymize mode and the last known exchange rate.
 */
public final class CurrencyPreferences {
    public final SharedPreferences sharedPreferences;
    public final SharedPreferences prefs;

    public CurrencyPreferences(SharedPreferences preferences) {
        this.sharedPreferences = preferences;
        this.prefs = preferences;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The chosen local currency, else the default locale's, else USD.
     */
    public String getExchangeCurrencyCode() {
        final String chosen = prefs.getString("exchange_currency", null);
        if (chosen != null) {
            return chosen;
        }
        try {
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException noCurrencyForLocale) {
            return "USD";
        }
    }

    public String getCurrencyCode() {
        return getExchangeCurrencyCode();
    }

    public String getExchangeCurrency() {
        return getExchangeCurrencyCode();
    }

    public String getFiatCurrencyCode() {
        return getExchangeCurrencyCode();
    }

    public int getBtcPrecision() {
        return Integer.parseInt(prefs.getString("btc_precision", "0"));
    }

    public BitcoinUnit getBitcoinUnit() {
        return BitcoinUnit.ofShift(getBtcPrecision());
    }

    public BitcoinUnit getDenomination() {
        return getBitcoinUnit();
    }

    public CurrencyRate getCoinFormat() {
        return getBitcoinUnit().getCurrencyRate();
    }

    public CurrencyRate getCurrencyRate() {
        return getCoinFormat();
    }

    public CurrencyRate getFormat() {
        return getCoinFormat();
    }

    public boolean isShowLocalBalance() {
        return prefs.getBoolean("show_local_balance", false);
    }

    public boolean isFiatPreferred() {
        return isShowLocalBalance();
    }

    public AnonymizeTransaction getAnonymizeMode() {
        return AnonymizeTransaction.valueOf(prefs.getString("transaction_anonymize", AnonymizeTransaction.NEVER.name()));
    }

    public boolean isHighFee() {
        return prefs.getBoolean("transaction_fees", false);
    }

    public ExchangeRate getExchangeRate() {
        final String code = prefs.getString("cached_exchange_rate_currency", null);
        if (code == null) {
            return null;
        }
        final Coin coin = Coin.valueOf(prefs.getLong("cached_exchange_rate_coin", 0));
        final Fiat fiat = Fiat.valueOf(code, prefs.getLong("cached_exchange_rate_fiat", 0));
        return new ExchangeRate(new org.bitcoinj.utils.ExchangeRate(coin, fiat), prefs.getString("cached_exchange_rate_source", ""));
    }

    public void setExchangeRate(ExchangeRate rate) {
        prefs.edit()
                .putString("cached_exchange_rate_currency", rate.getCurrencyCode())
                .putLong("cached_exchange_rate_coin", rate.rate.coin.value)
                .putLong("cached_exchange_rate_fiat", rate.rate.fiat.value)
                .putString("cached_exchange_rate_source", rate.source)
                .apply();
    }
}
