/*
 * Shows a ContactsFragment for inviting or sharing, set up by a view type and an analytics source
 * passed as extras. show() is the entry point. An email or SMS invite with matching address book
 * entries starts this activity, and any other case goes straight to ContactsFragment.invite. The
 * menu shows invite only for the two invite types, and shows select-all for those and for music
 * sharing. Leaving through home or back records the same cancel event.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;

import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@SuppressLint("Registered")
@EActivity
@WindowFeature({Window.FEATURE_ACTION_BAR, Window.FEATURE_NO_TITLE})
public class InviteActivity extends WiperActivity {

	public static final String VIEW_TYPE_EXTRA = "com.ralvera.android.viewType";
	public static final String SCREEN_TYPE_EXTRA = "com.ralvera.android.screenType";

	@Extra
	protected MixPanel.Event.InvitationSource source;
	@Extra
	protected ContactsFragment.ViewType type;

	@ViewById(R.id.content)
	protected ViewGroup content;

	// For example, INVITE_SMS with no phone entries goes to ContactsFragment.invite. SHARE_MUSIC
	// always takes that path, because hasContactsFor gives false for it.
	public static void show(final Activity activity, final MixPanel.Event.InvitationSource source, final ContactsFragment.ViewType type) {
		if (hasContactsFor(type)) {
			InviteActivity_.intent(activity).source(source).type(type).start();
		} else {
			ContactsFragment.invite(activity, type);
		}
	}

	// Gives true only for INVITE_EMAIL with at least one email item or INVITE_SMS with at least
	// one phone item; every other type gives false.
	private static boolean hasContactsFor(final ContactsFragment.ViewType viewType) {
		boolean showFragment = true;
		final AndroidAddressBook addressBook = WiperApplication.getInstance().getAddressBook();
		if (viewType == ContactsFragment.ViewType.INVITE_EMAIL) {
			showFragment = !Iterables.isEmpty(addressBook.getEmailItems());
		} else if (viewType == ContactsFragment.ViewType.INVITE_SMS) {
			showFragment = !Iterables.isEmpty(addressBook.getPhoneItems());
		} else {
			showFragment = false;
		}
		return showFragment;
	}

	@AfterViews
	protected void initialize() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.color.transparent);	// hide the icon

		// The fragment is added only when the container is empty, so after recreation the restored
		// fragment is kept and not duplicated.
		if (getFragmentManager().findFragmentById(R.id.content) == null) {
			final ContactsFragment fragment = ContactsFragment.build(type, source);
			getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
		}
	}

	protected void homeClicked() {
		track(MixPanel.Event.COMPOSE_DONE(MixPanel.Event.ComposeScreenTappedOn.CANCEL));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back and the home button record the same cancel event before leaving.
		track(MixPanel.Event.COMPOSE_DONE(MixPanel.Event.ComposeScreenTappedOn.CANCEL));
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		boolean showInvite = isInviteView(type);
		MenuItem invite = menu.findItem(R.id.menu_invite);
		MenuItem select = menu.findItem(R.id.menu_select_all);
		invite.setVisible(showInvite);
		// Select-all is visible for both invite types and for SHARE_MUSIC. Returning true keeps
		// the menu displayed.
		select.setVisible(showInvite || (type == ContactsFragment.ViewType.SHARE_MUSIC));
		return true;
	}

	private static boolean isInviteView(final ContactsFragment.ViewType type) {
		return ContactsFragment.ViewType.INVITE_EMAIL == type || ContactsFragment.ViewType.INVITE_SMS == type;
	}

}
