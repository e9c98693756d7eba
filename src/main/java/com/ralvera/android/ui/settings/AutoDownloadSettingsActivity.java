/*
 * Hosts the auto-download settings fragment as the whole screen of a WiperActivity, with an up
 * arrow that closes the screen.
 */
package com.ralvera.android.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.AutoDownloadSettingsFragment;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class AutoDownloadSettingsActivity extends WiperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must supply a support action bar. The fragment is added only when there is no
		// saved state, because on recreation the fragment manager restores the earlier one, and
		// adding another would stack a second copy.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Display the fragment as the main content.
		if (savedInstanceState == null)
		getFragmentManager()
            .beginTransaction()
            .add(android.R.id.content, new AutoDownloadSettingsFragment())
            .commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home/up is handled, by finishing. Every other item returns false without calling
		// super.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return false;
		}
	}

}
