/*
 * Hosts the save-media settings fragment as the whole screen of a WiperActivity, with an up arrow
 * that closes the screen.
 */
package com.ralvera.android.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.SaveMediaSettingsFragment;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class SaveMediaSettingsActivity extends WiperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must supply a support action bar. The fragment is added only without saved
		// state, because on recreation the fragment manager restores the earlier one, and adding
		// another would duplicate it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Display the fragment as the main content.
		if (savedInstanceState == null)
		getFragmentManager()
            .beginTransaction()
            .add(android.R.id.content, new SaveMediaSettingsFragment())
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
