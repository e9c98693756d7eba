/*
 * Keeps a coin amount field and a fiat amount field linked. Once the exchange rates future
 * completes on the main thread executor, a text watcher is attached to each field. Typing in one
 * field then clears the other and shows the converted amount as its hint. The rate for the user's
 * fiat currency is held in exchangeRates, and the watchers and the format and parse helpers all
 * share it, so those helpers only work after the rates have loaded.
 */
package com.ralvera;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Map;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Monetary;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.utils.Fiat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

public class AmountConverter {
    private static final Logger logger = LoggerFactory.getLogger(AmountConverter.class);

    public final EditText coinField;
    private final EditText fiatField;
    public final CurrencyPreferences fiatSettings;
    /**
     * Null until RateListener finds the preferred fiat currency in the loaded rates, and stays
     * null if it never does.
     */
    private ExchangeRate exchangeRates;
    /**
     * Both watchers are created together in RateListener.onSuccess; formatFiatAsCoin and
     * formatCoinAsFiat read their formats, so calling either before that throws
     * NullPointerException.
     */
    private AmountTextWatcher coinBinder;
    private AmountTextWatcher fiatBinder;

    private AmountConverter(EditText coinField, EditText fiatField, ChatDataSource dataSource) {
        AppCallbacks callbacks = dataSource.callbacks;

        this.fiatSettings = dataSource.settings;
        this.coinField = coinField;
        this.fiatField = fiatField;

        // The field watchers are set up once the exchange rates have been loaded
        Futures.addCallback(callbacks.getExchangeRates(), new RateListener(fiatSettings), dataSource.mainThreadExecutor);
    }

    public static AmountConverter create(EditText coinField, EditText fiatField, ChatDataSource dataSource) {
        return new AmountConverter(coinField, fiatField, dataSource);
    }

    private String formatFiatAsCoin(Fiat fiat) {
        try {
            Coin btc = exchangeRates.rate.fiatToCoin(fiat);
            return coinBinder.currencyFormat.plainFormat().format(btc).toString();
        } catch (ArithmeticException e) {
            logger.error("Fiat to Coin Failure ", e);
            // An ArithmeticException from the conversion is logged, and the hint falls back to the
            // MAX_MONEY amount.
            return coinBinder.currencyFormat.plainFormat().format(NetworkParameters.MAX_MONEY).toString();
        }
    }

    public final String formatCoinAsFiat(Coin coin) {
        try {
            Fiat fiat = exchangeRates.rate.coinToFiat(coin);
            return fiatBinder.currencyFormat.format(fiat).toString();
        } catch (IllegalArgumentException e) {
            logger.error("Coin to Fiat Failure: ", e);
            // An IllegalArgumentException from the conversion is logged, and the fiat formatter is
            // given MAX_MONEY instead.
            return fiatBinder.currencyFormat.format(NetworkParameters.MAX_MONEY).toString();
        }
    }

    /**
     * Coin text is parsed with 8 passed to parse and wrapped by Coin.valueOf, which counts
     * satoshis; fiat text uses 4 and the loaded rate's currency code. Any failure in either branch
     * returns MAX_MONEY, which is a Coin, so a bad fiat entry fails the watcher's instanceof Fiat
     * check and changes nothing.
     */
    private Monetary parseAmount(CurrencyRate format, String value, boolean isBtc) {
        try {
            return isBtc
                ? Coin.valueOf(format.parse(value, 8))
                : Fiat.valueOf(exchangeRates.getCurrencyCode(), format.parse(value, 4));

        } catch (Throwable e) {
            logger.error("Format failure: ", e);
            return NetworkParameters.MAX_MONEY;
        }
    }

    public final Coin parseCoin(CurrencyRate format, CharSequence value) {
        // Empty text counts as zero without reaching the parser.
        return StringUtils2.isEmpty(value)
            ? Coin.ZERO
            : (Coin) parseAmount(format, value.toString(), true);
    }

    /**
     * Runs on the main thread executor given in the constructor. If the preferred fiat code is
     * missing from the map, nothing is set up and the fields stay unlinked.
     */
    final class RateListener implements FutureCallback {
        private final CurrencyPreferences currency;

        public RateListener(CurrencyPreferences currency) {
            this.currency = currency;
        }

        @Override
        public final void onSuccess(Object result) {
            Map<String, ExchangeRate> rates = (Map<String, ExchangeRate>) result;
            String fiatCode = currency.getFiatCurrencyCode();
            if (rates.containsKey(fiatCode)) {
                exchangeRates = rates.get(fiatCode);
                CurrencyRate fiatFormat = MonetaryFormats.FIAT_NO_CODE;
                coinBinder = new AmountTextWatcher(coinField, currency.getCoinFormat());
                fiatBinder = new AmountTextWatcher(fiatField, fiatFormat);
                // Primes the hints from whatever the coin field already holds; onTextChanged
                // ignores its arguments, so nulls are accepted.
                coinBinder.onTextChanged(null, 0, 0, 0);
            }
        }

        @Override
        public final void onFailure(Throwable t) {
            logger.error("Failed to load exchange rates ", t);
        }
    }

    final class AmountTextWatcher implements TextWatcher {
        private final boolean isBtc;
        private final EditText field;
        final CurrencyRate currencyFormat;

        private AmountTextWatcher(EditText field, CurrencyRate currencyFormat) {
            this.field = field;
            this.currencyFormat = currencyFormat;

            String symbol = this.currencyFormat.code();
            // A format whose code is BTC, mBTC or µBTC marks the coin side; any other code is
            // treated as fiat.
            this.isBtc = "BTC".equals(symbol)
                || "mBTC".equals(symbol)
                || "µBTC".equals(symbol);

            // The watcher registers itself, so constructing it is what links the field.
            this.field.addTextChangedListener(this);
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s, which is why RateListener can call this with null
            // arguments.
            String text = this.field.getText().toString().trim();
            if (StringUtils2.isNotEmpty((CharSequence) text)) {
                Monetary monetary = parseAmount(currencyFormat, text, isBtc);
                if (isBtc) {
                    // Clearing the other field fires that field's watcher too, but its trimmed
                    // text is then empty, so it returns without touching this field and the two
                    // watchers do not loop.
                    fiatField.setText(null);
                    fiatField.setHint(formatCoinAsFiat((Coin) monetary));
                    coinField.setHint(null);

                } else if (monetary instanceof Fiat) {
                    fiatField.setHint(null);
                    coinField.setText(null);
                    coinField.setHint(formatFiatAsCoin((Fiat) monetary));
                }
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public final void afterTextChanged(Editable s) { }
    }
}
