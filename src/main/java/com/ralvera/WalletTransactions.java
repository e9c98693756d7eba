package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableList;
import com.ralvera.wallet.controllers.WalletUpdateController;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;

import java.util.Iterator;
import java.util.List;

/**
 * The wallet's transactions, newest first; observers hear of each change of the wallet.
 */
public final class WalletTransactions implements TransactionStore, com.ralvera.utils.observers.Observer<Object> {
    private final ObservableValue<TransactionStore> observable = ObservableValue.delegate(this);
    private final WalletUpdateController updates;

    public WalletTransactions(WalletUpdateController updates) {
        this.updates = updates;
        updates.addObserver(this);
    }

    private List<Transaction> list() {
        final Wallet wallet = updates.currentWallet.orNull();
        return wallet == null ? ImmutableList.<Transaction>of() : wallet.getTransactionsByTime();
    }

    @Override
    public Iterator<Transaction> iterator() {
        return list().iterator();
    }

    @Override
    public int count() {
        return list().size();
    }

    @Override
    public void handleUpdate(Object source) {
        notifyObservers();
    }

    @Override
    public boolean addObserver(Observer<? super TransactionStore> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super TransactionStore> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }
}
