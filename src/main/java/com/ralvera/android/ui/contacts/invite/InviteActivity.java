/*
 * Screen for choosing address-book contacts to invite by email or SMS. start first checks whether
 * the address book holds any address of the requested kind. If it does not, the list is skipped
 * and the invite is sent straight away with no addresses. Otherwise the list fragment is built
 * from viewType, and on send the selected ids become addresses that are tracked and then handed to
 * the email or SMS invite.
 */
package com.ralvera.android.ui.contacts.invite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.AddressBook;
import com.ralvera.AddressBookItem;
import com.ralvera.AnalyticsEvents;
import com.ralvera.CollectionUtils2;
import com.ralvera.ContactsFragment2;
import com.ralvera.ContactsViewAdapter;
import com.ralvera.UiUtils;
import com.ralvera.SearchHandler;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.android.ui.util.activity.WiperActivity;

import java.util.Collections;
import java.util.List;

@SuppressLint("Registered")
public class InviteActivity extends WiperActivity implements SearchHandler.SearchListener {
	
	/**
	 * Holds the fragment from onCreate onward. Both showSearch and sendInvites do nothing while it
	 * is absent.
	 */
	Optional<ContactsFragment2> listFragment = Optional.absent();

	private Optional<MenuItem> selectAllItem = Optional.absent();
	private Optional<MenuItem> searchItem = Optional.absent();
	private final SearchHandler searchHelper = new SearchHandler();

	protected Properties.InvitationSource invitationSource;
    protected ContactsViewType viewType;

	protected ViewGroup container;




	/**
	 * A negative request code makes Android start the activity without delivering a result back to
	 * the parent.
	 */
	public static void start(Activity parent, Properties.InvitationSource source, ContactsViewType viewType) {
		if (isInviteAvailable(viewType)) {
			InviteActivity_.builder(parent)
					.setInvitationSource(source)
					.setViewType(viewType)
					.startForResult(-1);
		} else {
			// With no addresses of the requested kind, the empty list goes straight to the
			// matching invite. For a type that is neither email nor SMS, the invite dialog opens
			// instead.
			sendInvitesVia(parent, Collections.<String>emptyList(), viewType);
		}

	}

	private static void sendInvitesVia(Activity parent, List<String> addresses, ContactsViewType viewType) {
		if (viewType == ContactsViewType.INVITE_EMAIL) {
			UiUtils.inviteByEmail(parent, addresses);
		} else if (viewType == ContactsViewType.INVITE_SMS) {
			UiUtils.inviteBySms(parent, addresses);
		} else {
			ContactsFragment2.openInviteDialog(parent);
		}
	}

	/**
	 * True only when at least one address-book entry has an address of the requested kind: an
	 * email for INVITE_EMAIL, a phone for INVITE_SMS.
	 */
	private static boolean isInviteAvailable(ContactsViewType viewType) {
		boolean inviteAvailable;
		AddressBook addressBook = WiperApplication.getInstance().addressBook;

		switch (viewType) {
			case INVITE_EMAIL:
				inviteAvailable = !Iterables.isEmpty(CollectionUtils2.flatMap(addressBook.items, AddressBookItem.EMAIL_SET_FUNCTION));
				break;

			case INVITE_SMS:
				inviteAvailable = !Iterables.isEmpty(CollectionUtils2.flatMap(addressBook.items, AddressBookItem.PHONE_SET_FUNCTION));
				break;

			// Every other view type counts as unavailable, which sends start down the
			// direct-invite path.
			default:
				inviteAvailable = false;
		}

		return inviteAvailable;
	}


    /**
     * Both the fragment and the search menu item must be present. Each Optional's asSet loop runs
     * once or not at all.
     */
    protected final void showSearch() {
		for (ContactsFragment2 fragment : listFragment.asSet()) {
			for (MenuItem searchMenuItem : searchItem.asSet()) {
				searchMenuItem.setVisible(isInviteAvailable(viewType));
				this.searchHelper.attach(searchMenuItem, this, fragment::getSelectionProvider);
				this.searchHelper.addListener(this);
			}
		}
    }


    /**
     * Selected ids are mapped to their addresses through the adapter's idToAddress. The screen
     * closes even when there is no fragment and nothing is sent.
     */
    protected final void sendInvites() {
		for (ContactsFragment2 fragment : listFragment.asSet()) {
			ContactsViewAdapter adapter = fragment.adapter;
			// The addresses are copied into a fixed list before tracking and sending. For example,
			// two selected ids give two addresses, two tracking events and one invite carrying
			// both.
			List<String> addresses = ImmutableList.copyOf(Iterables.transform(adapter.getSelectedIds(), adapter.idToAddress));

			trackInviteClick(addresses.size());

			sendInvitesVia(this, addresses, viewType);
		}
		// The screen finishes even when no fragment exists and nothing was sent.
		finish();
	}

	@Override
	public final void onSearchEnd() {
		ViewUtils.setMenuItemsVisible(selectAllItem, false);
	}

	@Override
	public final void onSearchStart() {
		ViewUtils.setMenuItemsVisible(selectAllItem, true);
	}


	/**
	 * One userInvited event is sent per address, so 3 addresses give 3 events. Nothing is tracked
	 * when the source or the method is null, or when the count is 0 or less.
	 */
	private void trackInviteClick(int number) {
		Properties.InvitationSource screen = invitationSource;
		Properties.InvitationMethod method = ContactsViewType.getInvitationMethod(viewType);

		if (screen != null && method != null) {
			while (number > 0) {
				trackEvent(AnalyticsEvents.userInvited(screen, method));
				number--;
			}

		}

	}

	@Override
	public void onBackPressed() {
		// A back press counts as a cancel, the same event the Up button sends.
		trackEvent(AnalyticsEvents.composeButtonCompleted(Properties.ComposeScreenTappedOn.CANCEL));
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setIcon(R.color.transparent);

		// viewType must already be read from the intent by this point, since the fragment is built
		// from it.
		ContactsFragment2 fragment = ContactsFragment2.newInstance(this.viewType);

		this.listFragment = Optional.of(fragment);
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.selectAllItem = Optional.of(menu.findItem(R.id.menu_select_all));
		this.searchItem = Optional.of(menu.findItem(R.id.menu_search));

		return super.onCreateOptionsMenu(menu);
	}

}
