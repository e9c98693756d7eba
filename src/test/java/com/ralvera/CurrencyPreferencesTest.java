package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.bitcoinj.core.Coin;
import org.bitcoinj.utils.ExchangeRate;
import org.bitcoinj.utils.Fiat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrencyPreferencesTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final CurrencyPreferences settings = new CurrencyPreferences(prefs);

    @Test
    public void amountsAreReadInTheChosenBitcoinUnit() {
        assertEquals("BTC", settings.getBitcoinUnit().getLabel());
        assertEquals(Coin.parseCoin("0.015").value, settings.getCoinFormat().parse("0.015", 8));

        prefs.edit().putString("btc_precision", "3").commit();
        assertEquals("mBTC", settings.getBitcoinUnit().getLabel());
        assertEquals(Coin.parseCoin("0.0015").value, settings.getCoinFormat().parse("1.5", 8));
        assertEquals("1.50", settings.getCoinFormat().plainFormat().format(Coin.parseCoin("0.0015")).toString());
    }

    @Test
    public void aCoinAmountConvertsToTheLocalCurrency() {
        prefs.edit().putString("exchange_currency", "EUR").commit();
        final com.ralvera.ExchangeRate rate = new com.ralvera.ExchangeRate(new ExchangeRate(Fiat.parseFiat("EUR", "400")), "test");
        settings.setExchangeRate(rate);

        final com.ralvera.ExchangeRate cached = settings.getExchangeRate();
        assertEquals("EUR", settings.getExchangeCurrencyCode());
        assertEquals(Fiat.parseFiat("EUR", "6"), cached.rate.coinToFiat(Coin.parseCoin("0.015")));
        assertEquals("EUR 6.00", MonetaryFormats.forCurrency("EUR").format(cached.rate.coinToFiat(Coin.parseCoin("0.015"))).toString());
    }
}
