/*
 * Hosts a single fragment in a container, passing it the launching intent's extras as its
 * arguments.
 */
package com.ralvera.android.ui.contacts.invite;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;

public class ContactsFragmentActivity<T extends Fragment> extends WiperActivity {
	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiyt_contacts_fragment);

		Bundle extras = getIntent().getExtras();

		Fragment contentFragment = this.fragment;
		// getExtras can be null, in which case the fragment gets no arguments.
		contentFragment.setArguments(extras);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, contentFragment)
				.commit();

	}
}
