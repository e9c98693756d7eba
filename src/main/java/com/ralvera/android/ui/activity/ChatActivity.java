/*
 * Opens a one-to-one chat with a contact named either by a numeric account id or by a social id
 * string, both passed as extras. initialize checks that a client exists, resolves the contact from
 * local contacts, fills the action bar title, subtitle and avatar icon, and adds a ChatFragment
 * for the contact's whisper chat. A ContactObserver registered on local contacts refreshes the
 * action bar when the contacts change and finishes the activity if the contact is gone; onDestroy
 * removes it. Facebook session results are forwarded from onActivityResult.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.Session;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.LocalContacts;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.app.images.ActionBarIconTarget;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ChatFragment;
import com.ralvera.android.ui.widget.MessagesItemView;
import com.ralvera.client.WiperClient;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.contact.Contact;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;
import com.ralvera.OptionalUtils;
import com.ralvera.utils.observers.Observer;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity
@SuppressLint("Registered")
public class ChatActivity extends WiperActivity implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Taken from the application instance once, when the class is loaded.
	 */
	private static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;

	/**
	 * Icon edge at mdpi; setIcon scales it by the screen density.
	 */
	private static final int ICON_MDPI = 48;

	/**
	 * A positive value picks the account-id lookup; when it is 0 (not passed), socialID is used
	 * instead.
	 */
	@Extra
	protected long   accountID;
	@Extra
	protected String socialID;
	@Extra
	protected String messageID;


	@Extra
	protected boolean showKeyboard;

	public static final String ACCOUNT_ID_EXTRA = "com.ralvera.android.accountID";
	public static final String SOCIAL_ID_EXTRA = "com.ralvera.android.socialID";
	public static final String MESSAGE_ID_EXTRA = "com.ralvera.android.messageID";
	public static final String SHOW_KEYBOARD_EXTRA = "com.ralvera.android.showKeyboard";

	public static void actionStart(Context context, Either<AccountId, String> contactID) {
		actionStart(context, contactID, false);
	}

	public static void actionStart(Context context, Either<AccountId, String> contactID, boolean showKeyboard) {
		// A present left side sends the account id extra; otherwise the right side is sent as the
		// social id, with showKeyboard passed either way.
		if (contactID.left.isPresent()) {
			ChatActivity_.intent(context)
				.accountID(contactID.left.orNull().toLong())
				.showKeyboard(showKeyboard)
				.start();
		} else {
			ChatActivity_.intent(context)
				.socialID(contactID.right.orNull())
				.showKeyboard(showKeyboard)
				.start();
		}
	}

	private Optional<ContactObserver> observerOptional = Optional.absent();
	private ActionBarIconTarget iconTarget;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on so that Facebook SDK flows started from this screen can complete.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void initialize() {
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
								 ActionBar.DISPLAY_SHOW_HOME |
								 ActionBar.DISPLAY_SHOW_TITLE);
		Either<AccountId, String> contactID = makeContactID();
		WiperClient client = WiperApplication.getInstance().getWiperClient(this);
		log.debug("About to open Chat with {}, using client instance {}", accountID, client);

		// Without a client the chat cannot be opened, so the main screen is shown and this one is
		// cancelled.
		if (client == null) {
			MainActivity.actionStart(this);
			finishWithResult(RESULT_CANCELED);
		} else {
			LocalContacts localContacts = WiperApplication.getInstance().getLocalContacts();
			setupChatWith(localContacts, localContacts.get(contactID));
		}
	}

	@Override
	protected void onDestroy() {
		LocalContacts localContacts = WiperApplication.getInstance().getLocalContacts();

		// The observer exists only if setupChatWith found the contact.
		if (observerOptional.isPresent() && localContacts != null) {
			localContacts.removeObserver(observerOptional.get());
		}

		super.onDestroy();
	}

	private Either<AccountId, String> makeContactID() {
		// For example accountID 42 gives Left(AccountId 42), while accountID 0 gives
		// Right(socialID).
		return accountID > 0 ? Either.<AccountId, String>ofLeft(AccountId.fromLong(accountID)) : Either.<AccountId, String>ofRight(socialID);
	}

	private void setupChatWith(LocalContacts localContacts, Contact contact) {
		// An unknown contact cancels the screen before any observer or fragment is set up.
		if (contact == null) {
			finishWithResult(RESULT_CANCELED);
		} else {
			AndroidAddressBook addressBook = WiperApplication.getInstance().getAddressBook();

			// Address-book match by email, phone or social id, used only for the avatar.
			Optional<AddressBookItem> item = addressBook.getItem(contact.getEmail(), contact.getPhone(), contact.getSocialID());
			setIcon(contact.getAvatarID(), item);

			// The observer tracks the resolved contact's own ID, not the raw extras.
			ContactObserver observer = new ContactObserver(contact.getID());
			observerOptional = Optional.of(observer);
			localContacts.addObserver(observer);

			tuneContactInfo(contact);

			Chat whisper = contact.getWhisper();
			ChatFragment currentFragment = ChatFragment.create(whisper, messageID, showKeyboard);
			getFragmentManager().beginTransaction().add(R.id.content, currentFragment).commit();
			// Registered so that back-stack changes refresh the options menu.
			getFragmentManager().addOnBackStackChangedListener(this);
		}

	}

	private void setIcon(FlakeId avatarID, Optional<AddressBookItem> item) {
		iconTarget = new ActionBarIconTarget(this, getDefaultIcon());

		// The avatar preview URI is present only when an address-book item exists and has one;
		// flatten collapses the nested Optional.
		Optional<Uri> avatarUri = OptionalUtils.flatten(item.transform(AddressBookItem.getAvatarPreviewUri));
		// For example a density of 2.0 gives 48 × 2.0 = 96.
		float newSize = (float)ICON_MDPI * getResources().getDisplayMetrics().density;

		// If the loader cannot use either the URI or the avatar id, the default icon is set
		// directly.
		if (!IMAGE_LOADER.tryLoadIntoTargetCropped(iconTarget, avatarUri, Optional.fromNullable(avatarID),
												   (int)newSize, getDefaultIcon())) {
			getActionBar().setIcon(getDefaultIcon());
		}
	}

	@Override
	protected void homeClicked() {
		MainActivity.actionStart(this);
	}

	@Override
	public void onBackStackChanged() {
		invalidateOptionsMenu();
	}

	protected void tuneContactInfo(Contact contact) {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(contact.getName());

		actionBar.setSubtitle(MessagesItemView.getStatusString(this, contact));
	}


	private int getDefaultIcon() {
		return R.drawable.ic_actionbar;
	}

	private class ContactObserver implements Observer<LocalContacts> {
		private final Either<AccountId, String> observedAccountID;

		@Override
		public void handleUpdate(LocalContacts updatedObject) {
			// The contact was removed from local contacts, so the chat is closed.
			Contact observedContact = updatedObject.get(observedAccountID);
			if (observedContact == null) {
				ChatActivity.this.finish();
			} else {
				tuneContactInfo(observedContact);
			}
		}

		public ContactObserver(Either<AccountId, String> observedAccountID) {
			this.observedAccountID = observedAccountID;
		}
	}
}
