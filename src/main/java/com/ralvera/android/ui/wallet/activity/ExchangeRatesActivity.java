/*
 * Screen for exchange rates whose Up button closes it; its content comes from the layout that the
 * launchable subclass sets.
 */
package com.ralvera.android.ui.wallet.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.android.ui.util.activity.WiperActivity;

public class ExchangeRatesActivity extends WiperActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up button finishes the screen; other items go to the default handling.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
