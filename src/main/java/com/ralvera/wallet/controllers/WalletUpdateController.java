package com.ralvera.wallet.controllers;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;
import com.ralvera.DebouncedWalletListener;
import com.ralvera.WalletManager;
import com.ralvera.utils.observers.Observer;

import org.bitcoinj.core.AbstractWalletEventListener;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.utils.Threading;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the account's wallet: tells its observers, at most every half second, when coins come
 * or go, and gives the balance.
 */
public final class WalletUpdateController implements Observer<WalletManager> {
    private final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();
    private final DebouncedWalletListener walletListener;
    private final EventBridge bridge = new EventBridge();
    public volatile Optional<Wallet> currentWallet = Optional.absent();

    public WalletUpdateController(WalletManager manager) {
        walletListener = new DebouncedWalletListener(new Handler(Looper.getMainLooper())) {
            @Override
            public void doRefresh() {
                notifyObservers();
            }
        };
        manager.addObserver(this);
        handleUpdate(manager);
    }

    @Override
    public void handleUpdate(WalletManager manager) {
        final Optional<Wallet> wallet = manager.get();
        if (!wallet.equals(currentWallet)) {
            for (Wallet old : currentWallet.asSet()) {
                old.removeEventListener(bridge);
            }
            for (Wallet added : wallet.asSet()) {
                added.addEventListener(bridge, Threading.SAME_THREAD);
            }
            currentWallet = wallet;
            notifyObservers();
        }
    }

    public Coin getBalance() {
        return currentWallet.isPresent() ? currentWallet.get().getBalance(Wallet.BalanceType.ESTIMATED) : Coin.ZERO;
    }

    public boolean addObserver(Observer observer) {
        return observers.add(observer);
    }

    public boolean removeObserver(Observer observer) {
        return observers.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public void notifyObservers() {
        for (Observer observer : observers) {
            observer.handleUpdate(this);
        }
    }

    final class EventBridge extends AbstractWalletEventListener {
        @Override
        public void onCoinsReceived(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance) {
            walletListener.onCoinsReceived();
        }

        @Override
        public void onCoinsSent(Wallet wallet, Transaction tx, Coin prevBalance, Coin newBalance) {
            walletListener.onCoinsSent();
        }

        @Override
        public void onReorganize(Wallet wallet) {
            walletListener.onReorganize();
        }

        @Override
        public void onTransactionConfidenceChanged(Wallet wallet, Transaction tx) {
            walletListener.onTransactionConfidenceChanged(wallet, tx);
        }

        @Override
        public void onWalletChanged(Wallet wallet) {
            walletListener.onWalletChanged();
        }
    }
}
