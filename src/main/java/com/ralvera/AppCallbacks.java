package com.ralvera;

import android.content.Context;
import android.database.Cursor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.wallet.ExchangeRatesProvider;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Fetches the current exchange rates, by currency code, from the app's exchange-rates provider.
 */
public final class AppCallbacks {
    private final Context context;
    private final ListeningExecutorService executor;

    public AppCallbacks(Context context, ListeningExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    public ListenableFuture<Map<String, ExchangeRate>> getExchangeRates() {
        return executor.submit(new Callable<Map<String, ExchangeRate>>() {
            @Override
            public Map<String, ExchangeRate> call() {
                final Map<String, ExchangeRate> rates = new TreeMap<>();
                final Cursor cursor = context.getContentResolver().query(
                        ExchangeRatesProvider.contentUri(context.getPackageName()), null, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            final ExchangeRate rate = ExchangeRatesProvider.rateFromCursor(cursor);
                            rates.put(rate.getCurrencyCode(), rate);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                return rates;
            }
        });
    }
}
