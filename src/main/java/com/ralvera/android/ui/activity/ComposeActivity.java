/*
 * Shows a contact picker limited to Wiper users, in which tapping a contact opens its chat.
 * Leaving by the up button or by back records a compose-cancelled event first, and the invite menu
 * item is hidden on this screen.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.view.Menu;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;

import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.activity_compose)
public class ComposeActivity extends WiperActivity {

	public static void show(Context context) {
		ComposeActivity_.intent(context).start();
	}

	@Override
    protected void initialize() {
		//Hide the application icon, keep the up affordance
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.color.transparent);

		ContactsFragment fragment = ContactsFragment.build(ContactsFragment.ViewType.WIPER_ONLY, null);
		// Makes a tap on a contact open the chat with that contact.
		fragment.setOpenChatOnClick(true);

		getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
    }

	@Override
	protected void homeClicked() {
		// Both ways out, home here and back below, record the same cancel event before leaving.
		track(MixPanel.Event.COMPOSE_DONE(MixPanel.Event.ComposeScreenTappedOn.CANCEL));
		finish();
	}

	@Override
	public void onBackPressed() {
		track(MixPanel.Event.COMPOSE_DONE(MixPanel.Event.ComposeScreenTappedOn.CANCEL));
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Returning true keeps the menu shown with the invite entry hidden.
		menu.findItem(R.id.menu_invite).setVisible(false);

		return true;
	}
}
