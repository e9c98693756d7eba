/*
 * A settings screen whose content comes entirely from the activity_settings layout, with an up
 * arrow that finishes the activity.
 */
package com.ralvera.android.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class SettingsActivity extends WiperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/up finishes the activity. Other menu items are reported as unhandled by returning
		// false.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
		    	return false;
		}
	}

}
