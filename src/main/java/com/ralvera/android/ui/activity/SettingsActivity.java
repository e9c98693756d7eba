/*
 * Settings screen with the action bar set for up navigation with the logo; tapping home starts
 * MainActivity.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.android.R;
import com.ralvera.android.ui.activity.base.WiperActivity;

public class SettingsActivity extends WiperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayUseLogoEnabled(true);

        setContentView(R.layout.activity_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item opens MainActivity and reports the event handled. Any other item
                // returns false.
                MainActivity.actionStart(this);
                result = true;
        }
        return result;
    }
}
