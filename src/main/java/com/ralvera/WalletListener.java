package com.ralvera;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;

/**
 * The wallet events the wallet screens refresh on.
 */
public interface WalletListener {
    void onTransactionConfidenceChanged(Wallet wallet, Transaction tx);

    void onCoinsReceived();

    void onCoinsSent();

    void onReorganize();

    void onKeysAdded();

    void onScriptsChanged();

    void onWalletChanged();
}
