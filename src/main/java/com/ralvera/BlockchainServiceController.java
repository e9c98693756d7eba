package com.ralvera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;
import com.ralvera.wallet.data.BlockchainState;

import org.bitcoinj.core.Wallet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Answers how far the wallet has followed the block chain, and tells its observers when the
 * download of the chain has finished.
 */
public final class BlockchainServiceController implements WalletManager.ChainListener {
    private final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();
    private final WalletManager manager;

    public BlockchainServiceController(WalletManager manager) {
        this.manager = manager;
        manager.chainListeners.add(this);
    }

    public ListenableFuture<BlockchainState> requestBlockchainState() {
        final Wallet wallet = manager.getWallet();
        return Futures.immediateFuture(new BlockchainState(wallet == null ? 0 : wallet.getLastBlockSeenHeight(), !manager.isDownloaded()));
    }

    public boolean addObserver(Observer observer) {
        return observers.add(observer);
    }

    public boolean removeObserver(Observer observer) {
        return observers.remove(observer);
    }

    @Override
    public void onChainProgress(double percent) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onChainDownloaded() {
        for (Observer observer : observers) {
            observer.handleUpdate(this);
        }
    }
}
