/*
 * Shows the wallet settings layout under an action bar whose Up button finishes the activity.
 */
package com.ralvera.android.ui.wallet.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class WalletSettingsActivity extends WiperActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_wallet_settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            // Any item other than Up returns false without consulting super, so it is reported as
            // unhandled here.
            return false;
        }
    }

}
