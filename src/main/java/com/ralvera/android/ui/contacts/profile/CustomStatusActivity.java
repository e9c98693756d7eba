/*
 * Shows the custom status layout with an up button. Only the home item is handled, by finishing
 * the activity; every other menu item returns false without reaching the superclass.
 */
package com.ralvera.android.ui.contacts.profile;

import android.os.Bundle;
import android.view.MenuItem;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class CustomStatusActivity extends WiperActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_custom_status);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isProcessed = false;

		if (item.getItemId() == android.R.id.home) {
			finish();
			isProcessed = true;
		}
		return isProcessed;
	}
}
