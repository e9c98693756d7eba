/*
 * Shows a wallet send or receive operation list. showOperationFragment enables Up with a custom
 * indicator, titles the bar by operationType, and adds a WalletOperationListFragment built from
 * walletType and operationType, so both fields must be set before it runs;
 * WalletOperationActivity_ fills them from intent extras.
 */
package com.ralvera.android.ui.wallet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.ActionBar;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.android.ui.wallet.view.WalletType;
import com.ralvera.WalletOperationListFragment;

@SuppressLint("Registered")
public class WalletOperationActivity extends WiperActivity {

    protected WalletType walletType;

    protected WalletOperationType operationType;

    public static void start(Context context, WalletType type, WalletOperationType operationType) {
        // Request code -1 is negative, so no result is returned to the caller.
        WalletOperationActivity_.builder(context).setWalletType(type).setOperationType(operationType).startForResult(-1);
    }

    protected final void showOperationFragment() {
        ActionBar bar = getSupportActionBar();

        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeAsUpIndicator(R.drawable.ic_b_white);

        // Any value other than RECEIVE, null included, gives the send title.
        String initialTitle = getString(operationType == WalletOperationType.RECEIVE ? R.string.wallet_receive : R.string.wallet_send);

        bar.setTitle(initialTitle);

        // A fragment is added to R.id.content only when none is there yet, so a fragment restored
        // after recreation is kept.
        if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            WalletOperationListFragment fragment = WalletOperationListFragment.newInstance(walletType, operationType);
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }
}
