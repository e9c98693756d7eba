package com.ralvera.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.SoundsFragment;

/**
 * Hosts the sound settings; home goes back.
 */
public class SoundsActivity extends WiperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SoundsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
