package com.ralvera.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.common.base.Charsets;
import com.ralvera.CurrencyPreferences;
import com.ralvera.ExchangeRate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bitcoinj.core.Coin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The exchange rates come from the hosts the settings name (here a server on this machine): the
 * BitcoinAverage-style ticker first, the blockchain.info-style one when the first fails.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesProviderTest {

    private HttpServer server;
    private final AtomicInteger primaryStatus = new AtomicInteger(200);
    private final AtomicInteger primaryHits = new AtomicInteger();
    private final List<String> userAgents = new ArrayList<>();

    private void serve(String path, final String body, final AtomicInteger status, final AtomicInteger hits) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (userAgents) {
                    userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                }
                if (hits != null) {
                    hits.incrementAndGet();
                }
                final byte[] bytes = body.getBytes(Charsets.UTF_8);
                final int code = status == null ? 200 : status.get();
                exchange.sendResponseHeaders(code, code == 200 ? bytes.length : -1);
                if (code == 200) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                exchange.close();
            }
        });
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/custom/abw", "{\"USD\":{\"24h_avg\":\"50000.00\",\"last\":\"51000\"},"
                + "\"EUR\":{\"24h_avg\":\"0\",\"last\":\"45000.50\"},\"timestamp\":\"Mon, 14 Dec 2026 12:00:00 -0000\"}",
                primaryStatus, primaryHits);
        serve("/ticker", "{\"USD\":{\"15m\":\"49000\",\"last\":\"49001\"},\"GBP\":{\"15m\":\"39000\"}}", null, null);
        server.start();

        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.application).edit()
                .putString("exchange_rates_url", base + "/custom/abw")
                .putString("exchange_rates_fallback_url", base + "/ticker")
                .putString("exchange_currency", "EUR")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Uri uri() {
        return ExchangeRatesProvider.contentUri(RuntimeEnvironment.application.getPackageName());
    }

    @Test
    public void ratesAreReadFromTheConfiguredHost() {
        final ExchangeRatesProvider provider = Robolectric.setupContentProvider(ExchangeRatesProvider.class);

        final Cursor cursor = provider.query(uri(), null, null, null, null);

        assertNotNull(cursor);
        assertEquals(2, cursor.getCount());
        // Rows come in currency-code order.
        cursor.moveToFirst();
        final ExchangeRate eur = ExchangeRatesProvider.rateFromCursor(cursor);
        assertEquals("EUR", eur.getCurrencyCode());
        // A zero 24h average is skipped for the next field, "last".
        assertEquals("45000.5", eur.rate.fiat.toPlainString());
        assertEquals(Coin.COIN, eur.rate.coin);
        assertEquals("BitcoinAverage.com", eur.source);
        cursor.moveToNext();
        final ExchangeRate usd = ExchangeRatesProvider.rateFromCursor(cursor);
        assertEquals("USD", usd.getCurrencyCode());
        assertEquals("50000", usd.rate.fiat.toPlainString());

        assertEquals(ExchangeRatesProvider.userAgent(RuntimeEnvironment.application), userAgents.get(0));
    }

    @Test
    public void theRateOfTheChosenCurrencyIsKeptInTheSettings() {
        final ExchangeRatesProvider provider = Robolectric.setupContentProvider(ExchangeRatesProvider.class);

        provider.query(uri(), null, null, null, null);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.application);
        final ExchangeRate cached = new CurrencyPreferences(prefs).getExchangeRate();
        assertNotNull(cached);
        assertEquals("EUR", cached.getCurrencyCode());
        assertEquals("45000.5", cached.rate.fiat.toPlainString());
    }

    @Test
    public void theSecondHostIsAskedWhenTheFirstFails() {
        primaryStatus.set(500);
        final ExchangeRatesProvider provider = Robolectric.setupContentProvider(ExchangeRatesProvider.class);

        final Cursor cursor = provider.query(uri(), null, "currency_code", new String[] {"GBP"}, null);

        assertEquals(1, primaryHits.get());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        final ExchangeRate gbp = ExchangeRatesProvider.rateFromCursor(cursor);
        assertEquals("GBP", gbp.getCurrencyCode());
        assertEquals("39000", gbp.rate.fiat.toPlainString());
        assertEquals("blockchain.info", gbp.source);
    }

    @Test
    public void ratesAreFetchedAtMostOnceInTenMinutes() {
        final ExchangeRatesProvider provider = Robolectric.setupContentProvider(ExchangeRatesProvider.class);

        provider.query(uri(), null, null, null, null);
        provider.query(uri(), null, "q", new String[] {"us"}, null);

        assertEquals(1, primaryHits.get());
    }

    @Test
    public void offlineWithoutAnyRateThereIsNothingToShow() {
        final ExchangeRatesProvider provider = Robolectric.setupContentProvider(ExchangeRatesProvider.class);

        final Cursor cursor = provider.query(uri().buildUpon().appendQueryParameter("offline", "1").build(), null, null, null, null);

        assertNull(cursor);
        assertTrue(userAgents.isEmpty());
    }
}
