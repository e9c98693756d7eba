/*
 * Screen that lets the user create a new wallet, restore one, or open a learn-more link. Create
 * and restore each start WalletSetupActivity from the hosting fragment in the matching mode, so
 * the result is delivered to that fragment.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.RelativeLayout;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.wallet.activity.WalletSetupActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WalletSetupView extends RelativeLayout {

    private static final Logger logger = LoggerFactory.getLogger(WalletSetupView.class);

    final Fragment fragment;
    final WalletType walletType;

    public WalletSetupView(Fragment fragment, WalletType walletType) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.walletType = walletType;
    }

    void onNewAccountClicked() {
        Intent intent = WalletSetupActivity.createIntent(getContext(), walletType, WalletSetupActivity.Mode.CREATE);
        // Both modes use request code 719, so the request code alone does not distinguish a create
        // result from a restore result.
        fragment.startActivityForResult(intent, 719);
    }

    void onWhatLinkClicked() {
        // Opens the link stored in string resources in the browser through the application helper.
        WiperApplication.openInBrowser(Uri.parse(getResources().getString(R.string.bitcoin_learn_more_link)));
    }

    void onRestoreAccountClicked() {
        Intent intent = WalletSetupActivity.createIntent(getContext(), walletType, WalletSetupActivity.Mode.RESTORE);
        fragment.startActivityForResult(intent, 719);
    }
}
