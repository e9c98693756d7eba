package com.ralvera;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.wallet.ExchangeRatesProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.Map;

/**
 * The wallet screens get their rates through AppCallbacks, which reads the exchange rates
 * provider; here the provider's host is a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCallbacksTest {

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rates", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final byte[] body = "{\"USD\":{\"24h_avg\":\"40000\"},\"JPY\":{\"24h_avg\":\"5500000\"}}".getBytes(Charsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.application).edit()
                .putString("exchange_rates_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rates")
                .commit();
        Robolectric.setupContentProvider(ExchangeRatesProvider.class,
                RuntimeEnvironment.application.getPackageName() + ".exchange_rates");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theRatesOfEveryCurrencyAreHandedOverByCode() throws Exception {
        final AppCallbacks callbacks = new AppCallbacks(RuntimeEnvironment.application, MoreExecutors.newDirectExecutorService());

        final Map<String, ExchangeRate> rates = callbacks.getExchangeRates().get();

        assertEquals(2, rates.size());
        assertEquals("40000", rates.get("USD").rate.fiat.toPlainString());
        assertEquals("5500000", rates.get("JPY").rate.fiat.toPlainString());
    }
}
