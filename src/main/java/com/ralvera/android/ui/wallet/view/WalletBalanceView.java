/*
 * The wallet header: balance text, loading indicator, progress bar, an empty-balance tip, a
 * currency section, and send and receive actions. Send and receive open the wallet operation
 * screen for the bitcoin wallet type fixed in the constructor. Tapping the balance flips the
 * local-balance setting and refreshes the text. setLoadingState is driven by WalletActivityView
 * and reads the balance from the balance text view.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.wallet.activity.WalletOperationActivity;
import com.ralvera.CurrencyPreferences;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ViewUtils;
import com.ralvera.ChatDataSource;
import com.ralvera.WiperClient;

import javax.annotation.Nonnull;

import org.bitcoinj.core.Coin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletBalanceView extends LinearLayout {
	private static final Logger logger = LoggerFactory.getLogger(WalletBalanceView.class);
	
	final @Nonnull ChatDataSource walletService;
	final @Nonnull MainThreadExecutor executor;
	final @Nonnull WalletType walletType;
	
	protected View loadingView;
	
	protected ProgressBar progressBar;
	
	protected View headerTip;
	
	protected CurrencyUpdatableView balanceText;
	
	protected View currencySection;
	
	
	public WalletBalanceView(Context context) {
		this(context, null);
	}

	public WalletBalanceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WalletBalanceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final WiperApplication app = WiperApplication.getInstance();
		final WiperClient client = app.getCurrentSession();
		walletService = client.walletStore;
		executor = app.getExecutor();
		// Always BITCOIN here; no constructor accepts another type.
		walletType = WalletType.BITCOIN;
	}

	protected final void updateCurrencySection() {
		// The section is shown only when WalletType has more than one constant; with a single
		// constant it is gone.
		final boolean cryptoVisible = WalletType.values().length > 1;
		ViewUtils.setVisibleOrGone(currencySection, cryptoVisible);
	}
	
	protected void sendCrypto() {
		WalletOperationActivity.start(getContext(), walletType, WalletOperationType.SEND);
	}
	
	protected void receiveCrypto() {
		WalletOperationActivity.start(getContext(), walletType, WalletOperationType.RECEIVE);
	}
	
	protected final void toggleLocalBalance() {
		final CurrencyPreferences config = walletService.settings;
		boolean showLocalBalance = !config.isShowLocalBalance();
		// The balance text listens only for "exchange_currency" changes. A change to this key does
		// not refresh it by itself, so the refresh is posted explicitly below.
		config.sharedPreferences.edit().putBoolean("show_local_balance", showLocalBalance).apply();
		executor.post(new Runnable() {
			@Override
			public void run() {
				balanceText.refreshText();
			}
		});
	}

	public final void setLoadingState(final boolean isLoading) {
		ViewUtils.setVisibleOrGone(loadingView, isLoading);
		// The tip shows only when not loading and the balance is exactly zero. While loading, it
		// is hidden whatever the balance.
		ViewUtils.setVisibleOrGone(headerTip, !isLoading && Coin.ZERO.equals(balanceText.getBalance()));
	}
	
	public ProgressBar getProgress() {
		return progressBar;
	}
	
}
