/*
 * Shows the wallet balance as text, either in the configured coin format or converted to a local
 * fiat currency. The constructor takes the wallet store, its settings, its wallet controller and
 * the app executor from the current session. It then registers for shared-preference changes,
 * requests exchange rates and shows a zero balance. A successful rate result and each
 * wallet-controller update both hand the same refresh task to the executor, which reads the
 * balance again and rewrites the text. The view observes the controller only while it is attached
 * to a window.
 */
package com.ralvera.android.ui.wallet.view;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.ChatDataSource;
import com.ralvera.Futures;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MonetaryFormats;
import com.ralvera.CurrencyPreferences;
import com.ralvera.ExchangeRate;
import com.ralvera.StringUtils2;
import com.ralvera.WiperClient;
import com.ralvera.wallet.controllers.WalletUpdateController;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bitcoinj.core.Coin;
import org.bitcoinj.utils.Fiat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyUpdatableView extends TextView implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger logger = LoggerFactory.getLogger(CurrencyUpdatableView.class);
	private final WalletUpdateObserver walletObserver = new WalletUpdateObserver();
	private final BalanceRefreshTask refreshTask = new BalanceRefreshTask();
	private final @Nonnull ChatDataSource walletService;
	private @Nonnull CurrencyPreferences config;
	private final @Nullable WalletUpdateController walletController;
	private final @Nonnull MainThreadExecutor executor;
	/**
	 * Stays null until a rate for the configured currency code arrives. While it is null,
	 * setBalance uses the coin format even when local balance display is switched on.
	 */
	private @Nullable ExchangeRate exchangeRate;
	private String prefix;

	public CurrencyUpdatableView(Context context) {
		this(context, null);
	}

	public CurrencyUpdatableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CurrencyUpdatableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final WiperApplication app = WiperApplication.getInstance();
		final WiperClient client = app.getCurrentSession();
		this.walletService = client.walletStore;
		this.config = walletService.settings;
		this.walletController = walletService.walletController;
		this.executor = app.getExecutor();

		// Only a change to the "exchange_currency" key has an effect here: it triggers a new rate
		// request.
		PreferenceManager.getDefaultSharedPreferences(walletService.getContext()).registerOnSharedPreferenceChangeListener(this);

		fetchExchangeRate();
		setBalance(Coin.ZERO);
	}

	private void fetchExchangeRate() {
		// Rates are requested only while the wallet manager reports ready; otherwise the current
		// exchangeRate is kept unchanged.
		if (walletService.walletManager.isReady()) {
			Futures.addCallback(walletService.callbacks.getExchangeRates(), new ExchangeRateObserver());
		}
	}

	private void setBalance(@Nonnull Coin balance) {
		// With no wallet controller the text is left as it is, so the view can stay empty.
		if (walletController != null) {
			if (config.isShowLocalBalance() && exchangeRate != null) {
				// The coin amount is converted with the stored rate and then formatted with the
				// rules for that rate's own currency code, not the settings' code.
				final Fiat fiatBalance = exchangeRate.rate.coinToFiat(balance);
				setTextWithPrefix(MonetaryFormats.forCurrency(exchangeRate.getCurrencyCode()).format(fiatBalance));
			} else {
				setTextWithPrefix(config.getFormat().format(balance));
			}
		}
	}

	private void setTextWithPrefix(CharSequence text) {
		// A null or empty prefix gives the bare amount. Otherwise prefix and amount are joined by
		// one space; a prefix "Total" gives "Total " followed by the formatted amount.
		if (StringUtils2.isEmpty(prefix)) setText(text);
		else setText(prefix + " " + text);
	}

	public final void refreshText() {
		setBalance(getBalance());
	}

	public Coin getBalance() {
		// Returns zero when there is no wallet or no controller, so callers such as
		// WalletBalanceView can compare with Coin.ZERO without null checks.
		if (walletService.getWallet() != null) {
			return walletController != null ? walletController.getBalance() : Coin.ZERO;
		} else {
			return Coin.ZERO;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (walletController != null) walletController.addObserver(walletObserver);

		// Updates sent while the view was detached were not observed, so the text is recomputed as
		// soon as it is attached.
		refreshText(); // update balance
	}

	@Override
	public void onDetachedFromWindow() {
		if (walletController != null) walletController.removeObserver(walletObserver);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("exchange_currency".equals(key)) {
			fetchExchangeRate();
		}
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
		refreshText();
	}

	/**
	 * Raw FutureCallback: the result is cast to a map from currency code to rate. If the
	 * configured code is missing, the previous rate is kept and only a warning is logged.
	 */
	final class ExchangeRateObserver implements FutureCallback {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Object result) {
			final Map<String, ExchangeRate> rates = (Map<String, ExchangeRate>) result;
			final String currencyCode = walletService.settings.getCurrencyCode();
			if (rates.containsKey(currencyCode)) {
				exchangeRate = rates.get(currencyCode);
				// The text is not changed inside the future callback itself; the refresh runs
				// through the executor.
				executor.execute(refreshTask);
			} else {
				logger.warn("Failed to get exchange rate for {} ", currencyCode);
			}
		}

		@Override
		public void onFailure(Throwable t) {
			logger.error("Failed to get exchange rate update ", t);
		}
	}

	final class WalletUpdateObserver implements Observer {
		@Override
		public void handleUpdate(Object value) {
			logger.info("wallet update detected");
			// Every controller update, whatever its value, causes a full re-read of the balance.
			executor.execute(refreshTask);
		}
	}

	final class BalanceRefreshTask implements Runnable {
		@Override
		public void run() {
			refreshText();
		}
	}


}
