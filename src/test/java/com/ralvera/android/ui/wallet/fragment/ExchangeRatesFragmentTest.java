package com.ralvera.android.ui.wallet.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.wallet.activity.ExchangeRatesActivity;
import com.ralvera.android.ui.wallet.activity.ExchangeRatesActivity_;
import com.ralvera.stub.rates.ExchangeRatesServer;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.wallet.ExchangeRatesProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exchange-rates screen (wallet settings): the rates of the host the settings name (the rates stand-in), and a chosen one made the wallet's currency. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesFragmentTest {
    private WiperServer server;
    private ExchangeRatesServer rates;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
        rates.stop();
    }

    @Test
    public void aChosenRateBecomesTheWalletsCurrency() throws Exception {
        server = WiperServer.start();
        final WiperClient client = SignedInApp.logIn(server, "alice");
        rates = ExchangeRatesServer.start(0, ImmutableMap.of("EUR", "45000", "USD", "50000"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("exchange_rates_url", rates.averageUri().toString())
                .putString("exchange_currency", "EUR").commit();
        // the provider reads its hosts when it starts
        Robolectric.setupContentProvider(ExchangeRatesProvider.class, "com.ralvera.android.exchange_rates");

        final ExchangeRatesActivity screen = Robolectric.buildActivity(ExchangeRatesActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), ExchangeRatesActivity_.class)).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        final View usd = list.getAdapter().getView(1, null, list);
        assertEquals("USD", ((TextView) usd.findViewById(R.id.exchange_rate_row_currency_code)).getText().toString());
        assertEquals("50000.00", ((TextView) usd.findViewById(R.id.exchange_rate_row_rate)).getText().toString());

        list.performItemClick(usd, 1, list.getAdapter().getItemId(1));
        // the row's action bar: "Set as default"
        screen.findViewById(R.id.exchange_rates_context_set_as_default).performClick();
        assertEquals("USD", client.walletStore.settings.getExchangeCurrencyCode());
    }
}
