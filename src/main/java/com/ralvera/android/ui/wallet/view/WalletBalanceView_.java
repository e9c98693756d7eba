/*
 * Builds WalletBalanceView with the balance layout. The first onFinishInflate inflates the layout
 * and assigns the child views. It wires receive, send and balance taps to the matching methods and
 * sets the currency section's visibility. create builds an instance in code and inflates it at
 * once; WalletActivityView uses it for its list header.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WalletBalanceView_ extends WalletBalanceView implements ViewFinder, InjectionTarget {
	private static final Logger logger = LoggerFactory.getLogger(WalletBalanceView_.class);
	private boolean inflated = false;
	private final ViewInjector injector;

	public WalletBalanceView_(Context context) {
		super(context);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	public WalletBalanceView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	public WalletBalanceView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	/**
	 * Inflation is forced here because an instance built in code gets no onFinishInflate call from
	 * a layout inflater.
	 */
	public static WalletBalanceView create(Context context) {
		WalletBalanceView_ instance = new WalletBalanceView_(context);
		instance.onFinishInflate();
		return instance;
	}

	private void initAnnotations() {
		// The static notifier is swapped only for the registration call, so this view's listener
		// goes to its own injector.
		ViewInjector old$ = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener(this);
		ViewInjector.replaceNotifier(old$);
	}

	@Override public final void onViewChanged(ViewFinder finder) {
		this.loadingView = finder.findViewById(R.id.loading);
		this.progressBar = ((ProgressBar) finder.findViewById(R.id.progress));
		this.headerTip = finder.findViewById(R.id.header_tip);
		// setLoadingState calls this view's getBalance, so the layout must contain it with this
		// id.
		this.balanceText = ((CurrencyUpdatableView) finder.findViewById(R.id.current_balance));
		this.currencySection = finder.findViewById(R.id.multi_currency_section);
		View view;
		view = finder.findViewById(R.id.receiveButton);
		if (view!= null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View view) {
					WalletBalanceView_.this.receiveCrypto();
				}
			});
		}
		view = finder.findViewById(R.id.sendButton);
		if (view!= null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View view) {
					WalletBalanceView_.this.sendCrypto();
				}
			});
		}
		// The same balance view also acts as the tap target for switching between coin and
		// local-currency display.
		view = finder.findViewById(R.id.current_balance);
		if (view!= null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View view) {
					WalletBalanceView_.this.toggleLocalBalance();
				}
			});
		}
		// Runs after the lookups, because it changes currencySection's visibility.
		updateCurrencySection();
	}

	@Override public final void onFinishInflate() {
		// The flag prevents a second inflation, which would add the layout's children a second
		// time.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.view_wallet_balance, this);
			injector.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
