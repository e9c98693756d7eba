/*
 * Builds WalletActivityView with the activity layout. Each constructor registers this instance
 * with its own injector. The first onFinishInflate inflates the layout, assigns the list view and
 * then calls setupList. create is the only way to pass a wallet type and ledger; it also triggers
 * inflation immediately.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ralvera.android.R;
import com.ralvera.WalletLedger;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import javax.annotation.Nonnull;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class WalletActivityView_ extends WalletActivityView implements ViewFinder, InjectionTarget {
	private boolean inflated = false;
	private final ViewInjector injector;

	public WalletActivityView_(Context context) {
		super(context);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	public WalletActivityView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	public WalletActivityView_(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	/**
	 * Private so that a wallet type and ledger can only be supplied through create.
	 */
	private WalletActivityView_(Context context, @Nonnull WalletType walletType, WalletLedger balanceTracker) {
		super(context, null, 0, walletType, balanceTracker);
		this.injector = new ViewInjector();
		initAnnotations();
	}

	public static WalletActivityView create(Context context, @Nonnull WalletType walletType, WalletLedger balanceTracker) {
		WalletActivityView_ instance = new WalletActivityView_(context, walletType, balanceTracker);
		// Called by hand because this view is not inflated from XML. Without it, listView stays
		// unset and setupList never runs.
		instance.onFinishInflate();
		return instance;
	}

	private void initAnnotations() {
		// Registration goes to this instance's injector; the previous static notifier is restored
		// right after.
		ViewInjector old$ = ViewInjector.replaceNotifier(injector);
		ViewInjector.registerOnViewChangedListener(this);
		ViewInjector.replaceNotifier(old$);
	}

	@Override public final void onViewChanged(ViewFinder finder) {
		this.listView = ((StickyListHeadersListView) finder.findViewById(R.id.activity_list));
		// setupList needs listView, so it runs only after the lookup.
		setupList();
	}

	@Override public final void onFinishInflate() {
		// The flag limits inflation and injection to a single run per instance.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.view_wallet_activity, this);
			injector.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
