/*
 * Shows a contact's details, or the current user's own profile, as a header fragment over a
 * content fragment. The type field picks the mode: DEFAULT looks the contact up by account id and
 * address-book identifiers, while PROFILE and EDIT show the current user and add an edit fragment
 * that the content area can flip to. currentFragment records which content fragment is shown;
 * flipFragment, onBackPressed and updateView keep it, the title and the header's edit mode in step
 * with the fragment back stack. In profile mode a current-user observer passes updates to both
 * content fragments and is removed in onDestroy.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.AvatarHeaderFragment;
import com.ralvera.android.ui.fragment.AvatarHeaderProfileFragment;
import com.ralvera.android.ui.fragment.ContactFragment;
import com.ralvera.android.ui.fragment.ContactFragmentEdit;
import com.ralvera.android.utils.Android;
import com.ralvera.client.CurrentUser;
import com.ralvera.client.WiperClient;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.AccountId;
import com.ralvera.utils.observers.Observer;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@SuppressLint("Registered")
@EActivity(R.layout.activity_contact)
public class ContactActivity extends WiperActivity implements FragmentManager.OnBackStackChangedListener {

	@Extra
	protected long accountID;

	/**
	 * Email, phone or similar keys used to find the matching address-book entry.
	 */
	@Extra
	protected String[] identifiers;

	public final static String ACC_ID_EXTRA = "com.ralvera.android.accID";
	public final static String  IDENTIFIERS_EXTRA = "com.ralvera.android.identifiers";
	public final static String TYPE_EXTRA = "com.ralvera.android.type";

	private final AndroidAddressBook addressBook = WiperApplication.getInstance().getAddressBook();

	private final CurrentUserObserver currentUserObserver = new CurrentUserObserver();
	/**
	 * Filled only in profile mode; onDestroy removes the observer only when it is present.
	 */
	private Optional<CurrentUser> currentUser = Optional.absent();

	protected View expandedImage;

	private Fragment headerFragment;
	private ContactFragment contactFragment;
	private ContactFragmentEdit contactFragmentEdit;

	private Fragment currentFragment;

	/**
	 * isProfile is true for both PROFILE and EDIT; EDIT also opens on the edit fragment.
	 */
	protected Type type = Type.DEFAULT;

	public enum Type {
		DEFAULT,
		PROFILE,
		EDIT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.color.transparent);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		boolean profile = isProfile();

		Optional<TAccountFull> account = getAccount();
		Optional<AddressBookItem> abItem = addressBook.getItem(identifiers);
		track(abItem);

		headerFragment = createHeader(profile, abItem, account);
		contactFragment = ContactFragment.create(profile, abItem, account);

		if (profile) {
			currentUser = Wiper.getCurrentUser();
			if (currentUser.isPresent()) {
				currentUser.get().addObserver(currentUserObserver);
			}
			// The edit fragment exists only in profile mode; in DEFAULT mode contactFragmentEdit
			// stays null.
			contactFragmentEdit = ContactFragmentEdit.create();
		}

		currentFragment = type == Type.EDIT ? contactFragmentEdit : contactFragment;

		// Run before the fragments are added so the title and the header's edit mode match the
		// first content.
		updateView();

		getFragmentManager().beginTransaction()
					.add(R.id.header_fragment, headerFragment)
					.add(R.id.content_fragment, currentFragment)
					.commit();

		getFragmentManager().addOnBackStackChangedListener(this);
	}

	private Optional<TAccountFull> getAccount() {
		WiperClient wiperClient = WiperApplication.getInstance().getWiperClient();
		Optional<TAccountFull> optional;
		// An account id of 0 or a missing client gives an absent account, so the fragments rely on
		// the address-book item alone.
		if (accountID > 0 && wiperClient != null) {
			AccountId accountId = AccountId.fromLong(accountID);
			optional = Optional.fromNullable(wiperClient.getAccountController().getAccountStorage().get(accountId));
		} else {
			optional = Optional.absent();
		}

		return optional;
	}

	private Fragment createHeader(boolean profile, Optional<AddressBookItem> abItem, Optional<TAccountFull> account) {
		return profile ? AvatarHeaderProfileFragment.create(Wiper.getCurrentUser()) :
				         AvatarHeaderFragment.create(abItem, account);
	}

	private void track(Optional<AddressBookItem> addressBookItem) {
		if (addressBookItem.isPresent()) {
			AddressBookItem item = addressBookItem.get();
			// Only a social friend who is not yet a Wiper user is tracked.
			if (item.isSocialFriend() && !item.isWiperUser()) {
				track(MixPanel.Event.TAPPED_NON_WIPER_USER(MixPanel.Event.TapedSource.CONTACTS));
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (currentUser.isPresent()) {
			currentUser.get().removeObserver(currentUserObserver);
		}

		super.onDestroy();
	}

	@Override
	public void onBackStackChanged() {
		invalidateOptionsMenu();
	}

	@Override
	protected void homeClicked() {
		// Checked in order: leave edit mode, then close an expanded image, and only then finish.
		if (isEditFragment()) {
			flipFragment();
		} else if (Android.isViewVisible(expandedImage)) {
			expandedImage.performClick();
		} else {
			finish();
		}
	}


	@Override
	public void onBackPressed() {
		if (Android.isViewVisible(expandedImage)) {
			expandedImage.performClick();
		} else {
			super.onBackPressed();
			// If the edit fragment was current, currentFragment is switched to the other one to
			// follow the popped transaction before the title is refreshed.
			if (isEditFragment()) {
				currentFragment = getSwitchFragment();
			}

			updateView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem edit = menu.findItem(R.id.menu_edit);
		// Edit is offered only in profile mode, away from the edit fragment, and while no image is
		// expanded.
		edit.setVisible(isProfile() && !isEditFragment() && !Android.isViewVisible(expandedImage));
		return super.onCreateOptionsMenu(menu);
	}

	protected void editProfile() {
		flipFragment();
	}

	private void flipFragment() {
		currentFragment = getSwitchFragment();

		// Moving away from the type's starting fragment pushes a replace transaction, and moving
		// back pops it. For example, with type PROFILE on the contact fragment the switch target
		// is the edit fragment, so needFlip is true and the edit fragment is pushed; flipping
		// again targets the contact fragment, so needFlip is false and the stack is popped.
		boolean needFlip;
		if (type == Type.EDIT) {
			needFlip = !isEditFragment();
		} else {
			needFlip = isEditFragment();
		}

		updateView();

		if (needFlip) {
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
										 R.animator.card_flip_left_in, R.animator.card_flip_left_out)
					.replace(R.id.content_fragment, currentFragment)
					.addToBackStack(null)
					.commit();
		} else {
			getFragmentManager().popBackStack();
		}

		// The menu refresh is posted through the application's executor rather than run inline.
		WiperApplication.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	private Fragment getSwitchFragment() {
		// The target of a flip: the other one of the two content fragments.
		return isEditFragment() ? contactFragment : contactFragmentEdit;
	}

	private void updateView() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(getCurrentTitle()));
		}

		if (headerFragment instanceof AvatarHeaderProfileFragment) {
			((AvatarHeaderProfileFragment)headerFragment).setEditMode(isEditFragment());
		}
	}

	private int getCurrentTitle() {
		// For example a profile on the edit fragment gives profile_edit, a profile otherwise gives
		// profile, and DEFAULT gives contact_info.
		return isProfile() ? (isEditFragment() ? R.string.profile_edit : R.string.profile) : R.string.contact_info;
	}

	private boolean isEditFragment() {
		return currentFragment == contactFragmentEdit;
	}

	private boolean isProfile() {
		return type != Type.DEFAULT;
	}

	private class CurrentUserObserver implements Observer<CurrentUser> {
		@Override
		public void handleUpdate(final CurrentUser updatedObject) {
			WiperApplication.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Each fragment is updated only if it was created.
					if (contactFragment != null) {
						contactFragment.updateCurrentUser(updatedObject);
					}
					if (contactFragmentEdit != null) {
						contactFragmentEdit.updateCurrentUser(updatedObject);
					}
				}
			});
		}
	}
}
