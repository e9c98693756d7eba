/*
 * Hosts a FacebookInviteFragment for one local contact, chosen by the account id in the contactID
 * extra. onCreate hides the action bar and looks the contact up in the application's
 * LocalContacts. If no contact is found the activity finishes at once; otherwise it installs the
 * fragment. Activity results are passed on to the active Facebook Session.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.facebook.Session;
import com.ralvera.android.R;
import com.ralvera.android.app.LocalContacts;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.FacebookInviteFragment;
import com.ralvera.client.contact.Contact;
import com.ralvera.AccountId;
import com.ralvera.Either;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity
@WindowFeature({Window.FEATURE_ACTION_BAR, Window.FEATURE_NO_TITLE})
@SuppressLint("Registered")
public class FacebookCallActivity extends WiperActivity {

	public static final String CONTACT_ID_EXTRA = "com.ralvera.android.contactID";
	@Extra
	protected long contactID;
	@ViewById(R.id.content)
	protected View contentView;

	// Starts from the calling activity, so the activity joins the caller's task stack. Always
	// returns true.
	public static boolean actionInviteAndCallTo(final Activity activity, final AccountId accountID) {
		FacebookCallActivity_.intent(activity).contactID(accountID.toLong()).start();
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When there is no active session the result is only handled by the superclass.
		final Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();

		Contact contact = getContact();
		if (contact == null) {
			finish();
		} else {
			displayLoginFragment(contact);
		}
	}

	private Contact getContact() {
		final LocalContacts localContacts = WiperApplication.getInstance().getLocalContacts();
		// Gives null when LocalContacts is unavailable or the id is not positive; for example,
		// contactID 0 skips the lookup. Otherwise the lookup key is an Either with the AccountId
		// on the left side.
		return ((localContacts != null) && (contactID > 0)) ? localContacts.get(Either.ofLeft(AccountId.fromLong(contactID))) : null;
	}

	// Replaces a fragment restored by the system, which no longer holds the contact.
	private void displayLoginFragment(final Contact contact) {
		FacebookInviteFragment fragment = FacebookInviteFragment.create(contact);
		getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	}

}
