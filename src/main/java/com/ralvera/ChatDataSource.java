package com.ralvera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.wallet.controllers.WalletUpdateController;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;

import java.util.concurrent.Executor;

/**
 * The account's bitcoin wallet service: the wallet itself, its settings, its balance and chain
 * updates, its transactions and the exchange rates.
 */
public final class ChatDataSource {
    private final Context context;
    public final WalletManager walletManager;
    public final WalletManager walletObservable;
    public final WalletManager syncState;
    public final CurrencyPreferences settings;
    public final WalletUpdateController walletController;
    public final BlockchainServiceController blockchainService;
    public final WalletLedger ledger;
    public final WalletTransactions transactions;
    public final AppCallbacks callbacks;
    public final Executor mainThreadExecutor;

    public ChatDataSource(WiperApplication app, ClientContext clientComponent, ChatManager chatManager,
                          WalletContext walletContext, ListeningExecutorService executor) {
        this.context = app;
        this.settings = new CurrencyPreferences(PreferenceManager.getDefaultSharedPreferences(app));
        this.walletManager = new WalletManager(MainNetParams.get(), app.getDir("wallet", Context.MODE_PRIVATE),
                app.getString(R.string.wallet_peer_host), MainNetParams.get().getPort(), executor);
        this.walletObservable = walletManager;
        this.syncState = walletManager;
        this.walletController = new WalletUpdateController(walletManager);
        this.blockchainService = new BlockchainServiceController(walletManager);
        this.ledger = new WalletLedger(walletManager, walletController);
        this.transactions = new WalletTransactions(walletController);
        this.callbacks = new AppCallbacks(app, executor);
        this.mainThreadExecutor = MainThreadExecutor.getInstance();
        walletManager.load();
    }

    public static String getUserAgent(Context context) {
        return com.ralvera.wallet.ExchangeRatesProvider.userAgent(context);
    }

    public Context getContext() {
        return context;
    }

    public Wallet getWallet() {
        return walletManager.getWallet();
    }
}
