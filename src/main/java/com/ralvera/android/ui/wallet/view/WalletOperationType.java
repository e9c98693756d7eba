/*
 * Direction of a wallet operation, used to pick labels, lists and callbacks.
 */
package com.ralvera.android.ui.wallet.view;

public enum WalletOperationType {
    RECEIVE, SEND
}
