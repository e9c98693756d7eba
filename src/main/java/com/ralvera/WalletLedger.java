package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * What the wallet's activity page shows about its balance: whether the wallet is still loading,
 * whether the chain has been downloaded once, and the download's progress.
 */
public final class WalletLedger implements WalletManager.ChainListener, Observer<Object> {

    public interface Listener {
        void onBalanceChanged();
    }

    private final WalletManager manager;
    public volatile Listener listener;
    public volatile boolean chainDownloaded;
    private volatile ProgressBarUpdater progressListener;

    public WalletLedger(WalletManager manager, com.ralvera.wallet.controllers.WalletUpdateController updates) {
        this.manager = manager;
        manager.chainListeners.add(this);
        updates.addObserver(this);
    }

    public boolean isLoading() {
        return manager.isLoading();
    }

    public void setProgressListener(ProgressBarUpdater progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onChainProgress(double percent) {
        final ProgressBarUpdater updater = progressListener;
        if (updater != null) {
            updater.update(new Progress(Math.round(percent * 100), 10000));
        }
    }

    @Override
    public void onChainDownloaded() {
        chainDownloaded = true;
        handleUpdate(this);
    }

    @Override
    public void handleUpdate(Object source) {
        final Listener current = listener;
        if (current != null) {
            current.onBalanceChanged();
        }
    }
}
