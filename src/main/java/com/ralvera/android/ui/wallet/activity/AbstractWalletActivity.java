/*
 * Base for wallet screens: onCreate takes the wallet store from the current session, or closes the
 * screen when there is no session. Subclasses call notifyWalletReady, which runs their
 * onWalletReady hook only when that store was found.
 */
package com.ralvera.android.ui.wallet.activity;

import android.os.Bundle;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.ChatDataSource;
import com.ralvera.WiperClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWalletActivity extends WiperActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWalletActivity.class);

    ChatDataSource wallet;

    protected abstract void onWalletReady();

    protected final void notifyWalletReady() {
        if (wallet != null) {
            onWalletReady();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WiperClient client = WiperApplication.getInstance().getCurrentSession();
        if (client == null) {
            LOG.warn("wiper client is not ready yet!");
            // The wallet field stays null here, so notifyWalletReady skips the hook.
            finish();
        } else {
            wallet = client.walletStore;
        }
    }
}
