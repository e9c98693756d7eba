/*
 * Shows the wallet's transactions as filterable rows and formats each amount in the wallet's
 * currency or in a local fiat currency. The superclass gets an AnonymizeSettings and a mapper that
 * builds the row list from the settings' TransactionStore: TransactionListMapper passes each
 * transaction through TransactionUpdateMapper. The exchange rate arrives asynchronously through
 * ExchangeRateCallback and is requested again whenever the exchange currency preference changes.
 * Until a rate arrives, amounts use the wallet's own CurrencyRate. The adapter also listens to the
 * default shared preferences so it redraws when the local-balance setting changes.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Function;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.wallet.view.WalletTransactionItemView;
import com.ralvera.android.ui.wallet.view.WalletTransactionItemView_;
import com.ralvera.wallet.util.AnonymizeTransaction;

import java.util.Map;

import javax.annotation.Nonnull;

import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Monetary;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.utils.Fiat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletTransactionAdapter extends FilterableObservableAdapter<TransactionRow, AnonymizeSettings> implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger log = LoggerFactory.getLogger(WalletTransactionAdapter.class);
    private final ChatDataSource wallet;
    private ExchangeRate exchangeRate;

    private WalletTransactionAdapter(ChatDataSource wallet, SharedPreferences preferences, AnonymizeSettings anonymizeTransactionsSetting) {
        super(anonymizeTransactionsSetting, new WalletTransactionAdapter.TransactionListMapper(wallet));
        this.wallet = wallet;
        // The adapter registers itself, and SharedPreferences holds listeners only weakly, so the
        // adapter receives changes only while something else keeps it referenced.
        preferences.registerOnSharedPreferenceChangeListener(this);
        this.subscribeExchangeRate();
    }

    public static WalletTransactionAdapter create(ChatDataSource wallet, ChatManager chatManager) {
        // One SharedPreferences instance feeds both this adapter's listener and the new
        // AnonymizeSettings, so both see the same preference changes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(wallet.getContext());
        return new WalletTransactionAdapter(wallet, preferences, new AnonymizeSettings(wallet.transactions, chatManager, preferences));
    }

    private static CharSequence formatMonetary(CurrencyRate rate, Monetary amount) {
        return rate.format(amount);
    }

    private void subscribeExchangeRate() {
        // Each call attaches a new callback; whichever succeeds last decides exchangeRate.
        Futures.addCallback(this.wallet.callbacks.getExchangeRates(), new WalletTransactionAdapter.ExchangeRateCallback((byte) 0));
    }

    @Override
    public final boolean matchesFilter(TransactionRow transaction, CharSequence filter) {
        return transaction.getCounterpartyLabel().contains(filter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WalletTransactionItemView itemView;
        // Only a recycled WalletTransactionItemView is reused; any other view is replaced by a
        // newly created one.
        if(convertView instanceof WalletTransactionItemView) {
            itemView = (WalletTransactionItemView) convertView;
        } else {
            itemView = WalletTransactionItemView_.create(parent.getContext());
        }

        // For example, a row with a value of -50000 satoshis and a fee of 1000 is formatted as
        // -49000.
        TransactionRow transactionRow = this.getItem(position);
        // The fee is added to the shown amount when the transaction has one
        Coin value = transactionRow.transaction.getFee() != null ? transactionRow.getValue().add(transactionRow.transaction.getFee())
                : transactionRow.getValue();

        CharSequence formattedValue;
        // Fiat is used only when the setting is on and a rate has arrived; otherwise the coin
        // value is formatted with the wallet's CurrencyRate.
        if(this.wallet.settings.isShowLocalBalance() && this.exchangeRate != null) {
            Fiat fiatValue = this.exchangeRate.rate.coinToFiat(value);
            formattedValue = formatMonetary(MonetaryFormats.forCurrency(this.exchangeRate.getCurrencyCode()), fiatValue);
        } else {
            formattedValue = formatMonetary(this.wallet.settings.getCurrencyRate(), value);
        }

        itemView.bind(transactionRow, formattedValue);
        return itemView;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if("show_local_balance".equals(key)) {
            // Redrawing is enough here because getView reads the setting again on every call.
            this.notifyDataSetChanged();
        } else if("exchange_currency".equals(key)) {
            // A new request is made, and rows keep using the previous rate until it succeeds.
            this.subscribeExchangeRate();
        }

    }

    static final class TransactionListMapper implements Function<AnonymizeSettings, ImmutableList<? extends TransactionRow>> {
        private final WalletTransactionAdapter.TransactionUpdateMapper transactionMapper;

        public TransactionListMapper(ChatDataSource wallet) {
            this.transactionMapper = new WalletTransactionAdapter.TransactionUpdateMapper(wallet);
        }

        @Override
        public final ImmutableList<? extends TransactionRow> apply(@Nonnull AnonymizeSettings anonymizeTransactionsSetting) {
            TransactionStore transactions = anonymizeTransactionsSetting.transactions;
            log.info("Transaction List requested {}", transactions.count());
            // Each call rebuilds every row from the whole store into a new immutable list.
            return FluentIterable.from(transactions).transform(this.transactionMapper).toList();
        }
    }

    static final class TransactionUpdateMapper implements Function<Transaction, TransactionRow> {
        private final ChatDataSource wallet;

        public TransactionUpdateMapper(ChatDataSource wallet) {
            this.wallet = wallet;
        }

        @Override
        public final TransactionRow apply(Transaction transaction) {
            log.debug("updating transaction in adapter: hash: {}, status: {}", transaction.getHashAsString(), transaction.getConfidence().getConfidenceType());
            log.debug("adapter: chatTransactionsStorage: {}", this.wallet.transactions.count());
            // With anonymize mode ALWAYS the counterparty lookup is skipped and the row gets none;
            // in any other mode the counterparty is looked up by the transaction's hash.
            Optional<TAccountFull> counterparty = (this.wallet.settings.getAnonymizeMode() == AnonymizeTransaction.ALWAYS) ?
                    Optional.<TAccountFull>absent() : TransactionParties.findTransactionCounterparty(this.wallet, transaction.getHashAsString());

            // The address-book entry is always absent here.
            return TransactionRow.create(this.wallet.getWallet(), transaction, counterparty, Optional.<AddressBookItem>absent());
        }
    }

    final class ExchangeRateCallback implements FutureCallback<Map<String, ExchangeRate>> {
        private ExchangeRateCallback() {
        }

        @Override
        public final void onSuccess(Map<String, ExchangeRate> exchangeRates) {
            // The currency is read when the result arrives, not when the request was made, so the
            // preference current at that moment decides which rate is picked.
            String exchangeCurrency = WalletTransactionAdapter.this.wallet.settings.getExchangeCurrency();
            if(exchangeRates.containsKey(exchangeCurrency)) {
                WalletTransactionAdapter.this.exchangeRate = exchangeRates.get(exchangeCurrency);
                WalletTransactionAdapter.this.notifyDataSetChanged();
            } else {
                // A missing currency leaves the earlier rate, if any, in use.
                WalletTransactionAdapter.log.warn("Failed to get exchange rate for {} ", exchangeCurrency);
            }

        }

        @Override
        public final void onFailure(Throwable t) {
            // A failure is only logged, and exchangeRate keeps its last value.
            WalletTransactionAdapter.log.error("Failed to get exchange rate update ", t);
        }

        ExchangeRateCallback(byte b) {
            this();
        }
    }
}
