package com.ralvera.stub.rates;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the exchange-rate services the wallet reads the price of a bitcoin from
 * (wallet/ExchangeRatesProvider), which can't be had here: BitcoinAverage's ticker, the app's
 * exchange_rates_url setting ({"USD":{"24h_avg":"..","last":".."},...,"timestamp":".."}), and
 * blockchain.info's ticker, its exchange_rates_fallback_url setting ({"USD":{"15m":..,"last":..},...}).
 * Both answer with the rates it is given when it starts (a bitcoin's price in each currency) and
 * nothing else, on loopback.
 * <p>
 * From the command line: {@code mvn -q -o compile exec:java -Dexec.mainClass=com.ralvera.stub.rates.ExchangeRatesServer
 * -Dexec.arguments=PORT,USD=50000,EUR=45000.5} prints its two addresses and serves until it is stopped.
 */
public final class ExchangeRatesServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final URI base;

    private ExchangeRatesServer(int port, final Map<String, String> rates) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/custom/abw", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final ObjectNode body = JSON.createObjectNode();
                for (Map.Entry<String, String> rate : rates.entrySet()) {
                    body.putObject(rate.getKey()).put("24h_avg", rate.getValue()).put("last", rate.getValue());
                }
                body.put("timestamp", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
                answer(exchange, body);
            }
        });
        http.createContext("/ticker", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final ObjectNode body = JSON.createObjectNode();
                for (Map.Entry<String, String> rate : rates.entrySet()) {
                    final double price = Double.parseDouble(rate.getValue());
                    body.putObject(rate.getKey()).put("15m", price).put("last", price);
                }
                answer(exchange, body);
            }
        });
        http.start();
        base = URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, ObjectNode body) throws IOException {
        final byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + StandardCharsets.UTF_8.name());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves the rates (currency code to a bitcoin's price, e.g. "USD" to "50000") on the port (0: a free one). */
    public static ExchangeRatesServer start(int port, Map<String, String> rates) throws IOException {
        return new ExchangeRatesServer(port, new TreeMap<>(rates));
    }

    /** The BitcoinAverage-style ticker: what the app's exchange_rates_url setting is given. */
    public URI averageUri() {
        return base.resolve("custom/abw");
    }

    /** The blockchain.info-style ticker: what the app's exchange_rates_fallback_url setting is given. */
    public URI tickerUri() {
        return base.resolve("ticker");
    }

    public void stop() {
        http.stop(0);
    }

    /** PORT, then CODE=PRICE for each currency. */
    public static void main(String[] args) throws Exception {
        final Map<String, String> rates = new TreeMap<>();
        for (int i = 1; i < args.length; i++) {
            final String[] rate = args[i].split("=", 2);
            rates.put(rate[0], rate[1]);
        }
        final ExchangeRatesServer server = start(Integer.parseInt(args[0]), rates);
        System.out.println("Exchange rates stand-in at " + server.averageUri() + " (fallback " + server.tickerUri() + ")");
        Thread.currentThread().join();
    }
}
