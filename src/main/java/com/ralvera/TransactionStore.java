package com.ralvera;

import org.bitcoinj.core.Transaction;

/**
 * The wallet's transactions as the transaction list reads them: observable, iterable and counted.
 */
public interface TransactionStore extends Observable<TransactionStore>, Iterable<Transaction> {
    int count();
}
