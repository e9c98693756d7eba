/*
 * A transaction list with the wallet balance view as its header. Tapping a transaction row opens
 * its details screen. The constructor wraps the session's transaction adapter and, when a ledger
 * is given, attaches a listener that reports balance changes. The loading indicator in the header
 * is recomputed on setup, on attach, on each adapter data change and on each ledger balance
 * change. Ledger changes go through the executor. setupList must run after listView has been
 * assigned by the injecting subclass.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.wallet.activity.TransactionDetailsActivity_;
import com.ralvera.android.ui.wallet.adapter.TransactionProxyAdapter;
import com.ralvera.WiperClient;
import com.ralvera.WalletTransactionAdapter;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ProgressBarUpdater;
import com.ralvera.ChatDataSource;
import com.ralvera.WalletLedger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WalletActivityView extends RelativeLayout implements AdapterView.OnItemClickListener {
	private final AdapterChangeObserver adapterObserver = new AdapterChangeObserver();
	private final MainThreadExecutor executor = WiperApplication.getInstance().getExecutor();
	private final RefreshTask refreshTask = new RefreshTask();
	private final @Nonnull TransactionProxyAdapter adapter;
	private final @Nonnull ChatDataSource walletService;
	private final @Nonnull WalletType walletType;
	/**
	 * When null, loading is always false and no progress listener is installed.
	 */
	private final @Nullable WalletLedger balanceTracker;
	
	protected StickyListHeadersListView listView;
	
	protected WalletBalanceView balanceView;

	public WalletActivityView(Context context) {
		this(context, null);
	}

	public WalletActivityView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WalletActivityView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, WalletType.BITCOIN, null);
	}

	public WalletActivityView(Context context, AttributeSet attrs, int defStyle, @Nonnull WalletType walletType, @Nullable WalletLedger balanceTracker) {
		super(context, attrs, defStyle);
		final WiperApplication app = WiperApplication.getInstance();
		final WiperClient client = app.getCurrentSession();
		
		this.balanceTracker = balanceTracker;
		this.walletType = walletType;
		this.walletService = client.walletStore;
		if (this.balanceTracker != null) {
			// The listener is assigned directly to the ledger field, replacing any listener
			// already set there.
			this.balanceTracker.listener = new RateUpdateListener();
		}
		this.adapter = new TransactionProxyAdapter(WalletTransactionAdapter.create(this.walletService, client.chatManager));
	}
	
	private void updateLoadingState() {
		// Loading is true when the ledger is loading, or when the wallet syncs before the
		// chain was first downloaded. With no ledger it is always false.
		boolean loading = (balanceTracker != null) && (balanceTracker.isLoading() || walletService.walletManager.isSyncing() && ! balanceTracker.chainDownloaded);
		// && binds tighter than ||. For example, loading is true when the ledger is not loading,
		// the wallet is syncing and the chain is not yet downloaded. It is false once
		// chainDownloaded is set and the ledger is idle.
		balanceView.setLoadingState(loading);
	}

	/**
	 * Creates the balance header before attaching the adapter. Positions reported by the list
	 * therefore include the header rows.
	 */
	protected final void setupList() {
		balanceView = WalletBalanceView_.create(getContext());
		listView.setOnItemClickListener(this);
		listView.addHeaderView(balanceView);
		listView.setAdapter(adapter);
		if (balanceTracker != null) {
			// The ledger's progress is shown on the header's progress bar.
			balanceTracker.setProgressListener(ProgressBarUpdater.createProgress(balanceView.getProgress()));
		}
		updateLoadingState();
	}
	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The adapter is observed only while attached; onDetachedFromWindow removes the same
		// observer.
		adapter.registerDataSetObserver(adapterObserver);
		
		updateLoadingState();
	}

	@Override
	protected void onDetachedFromWindow() {
		adapter.unregisterDataSetObserver(adapterObserver);
		super.onDetachedFromWindow();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header taps are ignored, and the position is shifted by the header count. With one
		// header, position 3 opens adapter item 2.
		if (position < listView.getHeaderViewsCount()) return;
		Context context = getContext();
		
		Intent intent = new Intent(context, TransactionDetailsActivity_.class);
		intent.putExtra(
				"com.ralvera.android.transactionID", 
				adapter.getTransactionItem(position - listView.getHeaderViewsCount()).transaction.getHashAsString());
		context.startActivity(intent);
	}
	
	final class RateUpdateListener implements WalletLedger.Listener {
		@Override
		public void onBalanceChanged() {
			// Balance changes trigger only a loading-state update, and it runs through the
			// executor rather than in the ledger's callback.
			executor.execute(refreshTask);
		}
	}
	
	final class AdapterChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			// Each data change recomputes loading, which also re-checks whether the zero-balance
			// tip should show.
			updateLoadingState();
		}
	}

	final class RefreshTask implements Runnable {
		@Override
		public void run() {
			updateLoadingState();
		}
	}
	
}
