/*
 * Contact picker that opens a chat with the tapped contact. It uses a plain ContactsPresenter and
 * returns no title or hint text. Cancelling through closeScreen or back records the same
 * compose-cancel analytics event before the normal handling. A new-group header view is inflated
 * before the superclass's onCreate runs.
 */
package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.invite.ContactsActivity;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ContactArchive;
import com.ralvera.ContactsPresenter;
import com.ralvera.Contact;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class StartNewChatActivity extends ContactsActivity {
	private static final Logger LOG = LoggerFactory.getLogger(StartNewChatActivity.class);

	@Override
	protected final ContactsPresenter createPresenter(ContactArchive contactArchive) {
		return ContactsPresenter.create(contactArchive);
	}

	@Override
	public final void onContactClick(Contact contact) {
		super.onContactClick(contact);

		// The superclass handler has already run; a null contact is logged and causes no
		// navigation.
		if (contact == null) {
			LOG.error("Contact choose: Contact passed is null");
		} else {
			WiperApplication.getInstance().navigator.navigateToChatWithFlag(contact.getAccount(), false);
		}
	}

	@Override
	public final void onHeaderClick(int headerId) {
		super.onHeaderClick(headerId);
		// After the superclass handles the header click, the presenter is told to redraw its list.
		this.presenter.notifyDataSetChanged();
	}

	@Override
	protected final Optional<String> getTitle(int selectionSize) {
		return Optional.absent();
	}

	@Override
	protected final Optional<Integer> getHintTextRes() {
		return Optional.absent();
	}

	@Override
	protected final void closeScreen() {
		// Records the CANCEL event before the superclass closes the screen.
		this.trackEvent(AnalyticsEvents.composeButtonCompleted(Properties.ComposeScreenTappedOn.CANCEL));
		super.closeScreen();
	}

	@Override
	public void onBackPressed() {
		this.trackEvent(AnalyticsEvents.composeButtonCompleted(Properties.ComposeScreenTappedOn.CANCEL));
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so views is already set while the superclass's creation
		// runs.
		this.views = Lists.newArrayList(View.inflate(this, R.layout.view_new_group_header, null));

		super.onCreate(savedInstanceState);

	}

}
