/*
 * Shows the device address book in a sticky-header list and lets the user open a contact, start a
 * chat, invite people or pick several contacts to share media with. The ViewType set through
 * build() drives most behaviour. DEFAULT adds header rows (search, filter switch, invite, profile)
 * and opens contacts; WIPER_ONLY opens contacts without headers; the other types toggle a
 * multi-selection that inviteClicked or onActionClick then act on. onViewCreated attaches the
 * address book and its adapter, and an observer on the adapter refreshes the filter switch and
 * sync display on every data change. viewType and source survive recreation through the
 * saved-instance bundle; the other settings live only in fields.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.activity.ChatActivity;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.adapter.AddressBookAdapter;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.fragment.base.SyncableListViewFragment;
import com.ralvera.android.ui.contacts.AddressBookProfileView;
import com.ralvera.android.ui.contacts.ContactsFilterSwitchView;
import com.ralvera.android.ui.contacts.EmptyContactsView;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.widget.EmptySearchView;
import com.ralvera.android.ui.widget.InviteItemView;
import com.ralvera.android.ui.widget.SearchListItemView;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.AbstractSearchHandler;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.CodeStyle;
import com.ralvera.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The fragment is its own listener for list taps, invite taps from the empty view and search start
 * and finish, so these callbacks all share its fields.
 */
public class ContactsFragment extends SyncableListViewFragment<StickyListHeadersListView>
   							   implements AdapterView.OnItemClickListener, Filterable, EmptyContactsView.InviteListener, AbstractSearchHandler.Callback {

	private static final Logger log = LoggerFactory.getLogger(ContactsFragment.class);

	///////////////////////////////////////
	//
	// Constants
	//
	///////////////////////////////////////
	
	private static final SearchType SEARCH_TYPE = SearchType.CONTACTS;
	/**
	 * This key and the next must match between onSaveInstanceState and restoreInstanceState.
	 */
	private static final String BUNDLE_VIEW_TYPE_KEY = "viewType";
	private static final String BUNDLE_MIX_PANEL_SCREEN_KEY = "mixPanelScreen";



	///////////////////////////////////////
	//
	// State
	//
	///////////////////////////////////////

	protected View fab;
	protected Button action;

	protected EmptyContactsView emptyView;
	protected EmptyFilterView emptyFilterView;

	private EmptySearchView emptySearchView;

	/**
	 * Holds the contact whose several accounts are offered in a context menu, from
	 * onContactClicked until onContextItemSelected clears it; absent otherwise.
	 */
	private Optional<AddressBookItem> clickedItem = Optional.absent();

	private AndroidAddressBook addressBook;
	private AddressBookAdapter addressBookAdapter;

	private SearchListItemView searchItem;
	private InviteItemView inviteItemView;
	private ContactsFilterSwitchView filterSwitchView;

	private AddressBookProfileView addressBookProfileView;

	/**
	 * Remembers which list view already received the header rows, so initHeaders does not add them
	 * twice to the same view.
	 */
	private StickyListHeadersListView instrumentedListView;

	/**
	 * Created once per fragment, registered on the adapter in onViewCreated and unregistered in
	 * onDestroyView.
	 */
	private final AddressBookObserver addressBookObserver = new AddressBookObserver();

	private MixPanel.Event.SongStartedFrom sentFrom;
	private MixPanel.Property source;
	/**
	 * When set, a contact tap opens a chat instead of contact info, and the empty view shows an
	 * invite link.
	 */
	private boolean openChatOnClick;
	private List<MediaItem> sharingItems;
	private ViewType viewType;

	/**
	 * Makes the blank-state analytics event fire at most once per fragment instance.
	 */
	private boolean blankStateTracked;



	///////////////////////////////////////
	//
	// Public methods
	//
	///////////////////////////////////////

	public static enum ViewType {

		DEFAULT, WIPER_ONLY, INVITE_EMAIL, INVITE_SMS, SHARE_MUSIC
	}



	public ContactsFragment() {
		setLayoutID(R.layout.fragment_contacts);
	}



	/**
	 * Plain contacts list with no analytics source and nothing to share.
	 */
	public static ContactsFragment build() {
		return build(ViewType.DEFAULT, null);
	}



	public static ContactsFragment build(ViewType viewType, MixPanel.Property source) {
		return build(viewType, source, null);
	}



	/**
	 * A null viewType makes Validate.notNull throw NullPointerException; source and sharingItems
	 * may be null.
	 */
	public static ContactsFragment build(ViewType viewType, MixPanel.Property source, List<MediaItem> sharingItems) {
		// The values are applied through setters, not arguments, so only viewType and source are
		// restored after recreation.
		ContactsFragment fragment = ContactsFragment_.builder().build();
		fragment.setViewType(Validate.notNull(viewType));
		fragment.setSource(source);
		fragment.setSharingItems(sharingItems);
		return fragment;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring must happen before onViewCreated, because the adapter is built from viewType
		// there.
		restoreInstanceState(savedInstanceState);
		// The switch is created here, before initHeaders adds it as a header;
		// refreshFilterSwitchState uses it without a null check.
		filterSwitchView = ContactsFilterSwitchView.create(getActivity());
		emptySearchView = new EmptySearchView(getActivity());
	}



	@Override
	public void onResume() {
		super.onResume();
		// The instance lookup can yield null, so a running search is stopped only when a main
		// activity is available.
		MainActivity mainActivity = MainActivity.getInstance().get();
		if (mainActivity != null) {
			SearchHandler searchHandler = mainActivity.getSearchHandler();
			searchHandler.stopSearch();
		}
	}


	private void restoreInstanceState(Bundle state) {
		// A null bundle means a fresh start. Each field is filled only while still null, so values
		// set by build() win over saved ones.
		if(state == null) return;
		if (source == null && state.containsKey(BUNDLE_MIX_PANEL_SCREEN_KEY)) {
			source = (MixPanel.Property) state.getSerializable(BUNDLE_MIX_PANEL_SCREEN_KEY);
		}
		if (viewType == null && state.containsKey(BUNDLE_VIEW_TYPE_KEY)) {
			viewType = (ViewType) state.getSerializable(BUNDLE_VIEW_TYPE_KEY);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle state) {
		// Both values may be null; restoreInstanceState then leaves the field null as well.
		state.putSerializable(BUNDLE_MIX_PANEL_SCREEN_KEY, source);
		state.putSerializable(BUNDLE_VIEW_TYPE_KEY, viewType);
		super.onSaveInstanceState(state);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		addressBook = WiperApplication.getInstance().getAddressBook();
		// The adapter takes the fragment's viewType now, so later setViewType calls do not reach
		// it.
		addressBookAdapter = new AddressBookAdapter(addressBook, viewType);
		addressBookAdapter.registerDataSetObserver(addressBookObserver);
		setSyncableEntity(addressBook);
		// initializeViews skips binding while the adapter is null, so the list only gets data once
		// this method has run.
		redrawSyncState(addressBook.getSyncState());
	}




	///////////////////////////////////////
	//
	// Overridable logic
	//
	///////////////////////////////////////

	protected void firstInitViews() {
		StickyListHeadersListView listView = getListView();
		initHeaders(listView);

		// Taps are routed to onItemClick, which branches on viewType.
		listView.setOnItemClickListener(this);
		// Prevent banal Android behavior when long item caught, and items color and some strange view become unavailable for input
		listView.setLongClickable(false);

		emptyView.addListener(this);

		// The hint and invite link follow openChatOnClick, so that setter must be called before
		// the views are set up.
		if (openChatOnClick) {
			emptyView.setHintText(R.string.tell_a_friend_description);
			emptyView.setInviteLinkVisible(true);
		} else {
			emptyView.setHintText(R.string.no_contacts);
			emptyView.setInviteLinkVisible(false);
		}

		// The FAB shows only in DEFAULT mode; onSearchStart hides it and onSearchFinish applies
		// this same rule again.
		Android.setViewVisible(fab, viewType == ViewType.DEFAULT);

		initializeViews();

	}

	protected void initializeViews(){
		StickyListHeadersListView listView = getListView();

		if (addressBookAdapter != null && listView != null) {
			listView.setAdapter(addressBookAdapter);
			redrawSyncState(addressBook.getSyncState());
		}

		// Applies the switch's current state to the adapter; setAddressBookAdapterState ignores it
		// outside DEFAULT.
		if (filterSwitchView != null) {
			setAddressBookAdapterState(filterSwitchView.getCurrentState());
		}
		refreshFilterSwitchState();

		// emptySearchView gets the adapter, the list and both empty views so it can choose which
		// one to show.
		emptySearchView.setAdapter(addressBookAdapter);
		emptySearchView.setListView(listView);
		emptySearchView.setEmptyContentView(emptyView);
		emptySearchView.setEmptyFilterView(emptyFilterView);

		// WIPER_ONLY with no registered contacts uses the no-argument update, the same rule
		// redrawSyncState applies.
		if (addressBook.getRegisteredItems().isEmpty() && (viewType == ViewType.WIPER_ONLY)) {
			emptySearchView.update();
		}
	}

	private void initHeaders(final StickyListHeadersListView listView) {
		// Headers are added only in DEFAULT mode. The identity check skips a list view that
		// already has them.
		if ((viewType != ViewType.DEFAULT) || (instrumentedListView == listView)) return;
		instrumentedListView = listView;

		searchItem = SearchListItemView.create(getActivity(), SEARCH_TYPE);
		// The order of these addHeaderView calls fixes the positions onItemClick tests: search at
		// 0, filter switch at 1, invite row at 2, profile row at 3.
		listView.addHeaderView(searchItem);

		// Passing false as isSelectable marks the switch row as not selectable in the list.
		listView.addHeaderView(filterSwitchView, null, false);

		filterSwitchView.stateListeners.add(new ContactsFilterSwitchView.StateListener() {
			@Override
			public void onStateChanged(final ContactsFilterSwitchView.State newState) {
				setAddressBookAdapterState(newState);
			}
		});
		// The switch starts on ALL, the full list.
		filterSwitchView.setState(ContactsFilterSwitchView.State.ALL);

		inviteItemView = InviteItemView.create(getActivity(), InviteItemView.Mode.CONTACTS);
		listView.addHeaderView(inviteItemView);

		addressBookProfileView = AddressBookProfileView.create(getActivity());
		listView.addHeaderView(addressBookProfileView);
	}

	private void setAddressBookAdapterState(final ContactsFilterSwitchView.State newState) {
		// Only a DEFAULT fragment switches its adapter between the full list and registered users;
		// WIPER selects WIPER_ONLY and any other state selects DEFAULT. The fragment's own
		// viewType stays unchanged.
		if ((addressBookAdapter == null) || (viewType != ViewType.DEFAULT)) return;
		if (newState == ContactsFilterSwitchView.State.WIPER) {
			addressBookAdapter.setViewType(ViewType.WIPER_ONLY);
		} else {
			addressBookAdapter.setViewType(ViewType.DEFAULT);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// One more time prevent of behavior issue
		view.setLongClickable(false);
		// Subtracting the header count turns a list position into an adapter index. With four
		// headers, position 5 gives item 1, and positions 0 to 3 give a negative pos, which picks
		// a header branch below.
		final int pos = position - getListView().getHeaderViewsCount();

		switch (viewType) {
			case DEFAULT:
				if (pos >= 0) {
					AddressBookItem item = addressBookAdapter.getItem(pos);
					onContactClicked(item, pos, parent);
				} else if (position == 0) {
					SearchHandler searchHandler = MainActivity.getInstance().get().getSearchHandler();
					// Registering as callback lets onSearchStart and onSearchFinish hide and
					// restore the header rows and FAB.
					searchHandler.setCallback(this);
					searchHandler.startSearch(SEARCH_TYPE);
				} else if (position == 1) {
					onInviteClick();
				} else if (position == 2) {
					InviteDialogFragment.show(getActivity(), MixPanel.Event.InvitationSource.INVITE_FRIENDS_CONTACTS);
				} else if (position == 3) {
					Wiper.showUserProfile(getActivity());
				}
				break;

			case WIPER_ONLY:
				AddressBookItem item = addressBookAdapter.getItem(pos);
				onContactClicked(item, pos, parent);
				break;
			
			// INVITE_EMAIL, INVITE_SMS and SHARE_MUSIC land here: a tap toggles selection of that
			// row instead of opening it.
			default:
				addressBookAdapter.toggleSelection(pos);
				updateViewAfterSelect();
		}	
	}


	private void updateViewAfterSelect() {
		Activity activity = getActivity();
		// After change of items selection may be need update menu and info
		if (activity != null) activity.invalidateOptionsMenu();

		int selectedItems = addressBookAdapter.getSelectedItems().size();
		// The plural resource receives the count twice, once to choose the quantity form and once
		// as the format argument; 3 selected yields the "3 friends" style text.
		action.setText(getResources().getQuantityString(R.plurals.friends, selectedItems, selectedItems));
		// The action button shows only when sharing music with at least one contact selected.
		Android.setViewVisible(action, (viewType == ViewType.SHARE_MUSIC) && (selectedItems > 0));
	}



	@Override
	public void onSearchStart() {
		// Each header view is null-checked because initHeaders creates them only in DEFAULT mode.
		if (searchItem != null) searchItem.hide();
		if (inviteItemView != null) inviteItemView.setVisible(false);
		if (addressBookProfileView != null) addressBookProfileView.setVisible(false);
		Android.setViewVisible(fab, false);
	}



	@Override
	public void onSearchFinish() {
		if (searchItem != null) searchItem.show();
		if (inviteItemView != null) inviteItemView.setVisible(true);
		if (addressBookProfileView != null) addressBookProfileView.setVisible(true);
		Android.setViewVisible(fab, viewType == ViewType.DEFAULT);
	}



	/**
	 * With openChatOnClick set, the item's account map values are collapsed into a set, so equal
	 * accounts under several keys count once. No accounts and a social friend chats by social ID,
	 * several distinct accounts open a context menu, and the remaining case chats with the first
	 * account. Without it, the profile view is tracked and contact info opens.
	 */
	protected void onContactClicked(AddressBookItem item, int pos, View parentView) {
		CodeStyle.noop(pos);

		if (openChatOnClick) {
			Map<String, TAccountFull> itemAccounts = item.accounts();

			Set<TAccountFull> uniqueAccounts = Sets.newHashSet(itemAccounts.values());
			if (uniqueAccounts.isEmpty() && item.isSocialFriend()) {
				ChatActivity.actionStart(getActivity(), Either.ofRight(item.getSocialID()));
			} else if (uniqueAccounts.size() > 1) {
				clickedItem = Optional.of(item);

				// The parent is registered only while the menu is opened, so later long presses on
				// it show no context menu; onCreateContextMenu builds the entries from
				// clickedItem.
				registerForContextMenu(parentView);
				getActivity().openContextMenu(parentView);
				unregisterForContextMenu(parentView);
			} else {
				Wiper.startChatWith(getActivity(), Iterables.getFirst(uniqueAccounts, null));
			}
		} else {
			track(MixPanel.Event.CONTACT_PROFILE_SCREEN(MixPanel.Event.ViewedContactProfileFrom.CONTACT_TAB));
			Wiper.showContactInfo(getActivity(), item);
		}
	}



	@Override
	public void onInviteClick() {
		invitePeopleDialog(getActivity());
	}



	/**
	 * Static so other screens can open the invite dialog without a fragment instance.
	 */
	public static void invitePeopleDialog(final Activity activity) {
		InviteDialogFragment.show(activity, MixPanel.Event.InvitationSource.INVITE_FRIENDS_CONTACTS);
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (clickedItem.isPresent()) {
			// Entries get IDs 0, 1, … in key-set iteration order. onContextItemSelected maps an ID
			// back by position in the same key set: with keys a and b, choosing ID 1 chats with
			// b's account.
			int itemID = 0;
			AddressBookItem item = clickedItem.get();
			for (String email : item.accounts().keySet()) {
				menu.add(Menu.NONE, itemID++, Menu.NONE, email);
			}
		}
	}



	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int itemID = menuItem.getItemId();
		// Only menus built from clickedItem are handled here; any other item goes to the
		// superclass.
		if ((itemID >= 0) && clickedItem.isPresent()) {
			AddressBookItem item = clickedItem.get();
			Map<String, TAccountFull> accounts = item.accounts();
			String contact = Iterables.get(accounts.keySet(), itemID);
			TAccountFull account = accounts.get(contact);
			if (account != null) {
				Wiper.startChatWith(getActivity(), account);
			}
			// Clearing the item makes a later menu build empty until another multi-account contact
			// is tapped.
			clickedItem = Optional.absent();
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}



	private void refreshFilterSwitchState() {
		// Counts registered users, treating a missing adapter as zero.
		final int wiperContactsCount = (addressBookAdapter == null) ?  0 : addressBookAdapter.getRegisteredUsersCount();

		// The switch is shown only when at least one registered user exists.
		boolean needsFilter = wiperContactsCount > 0;
		filterSwitchView.setVisible(needsFilter);

		// In DEFAULT mode a hidden switch with a count of zero is reset to ALL, so the list cannot
		// stay filtered to an empty set.
		if ((viewType == ViewType.DEFAULT) && !needsFilter) {
			filterSwitchView.setState((wiperContactsCount == 0) ? ContactsFilterSwitchView.State.ALL : ContactsFilterSwitchView.State.WIPER);
		}
	}


	/**
	 * On every adapter data change, filter-switch visibility and the sync display are
	 * re-evaluated.
	 */
	private class AddressBookObserver extends DataSetObserver{
		@Override
        public void onChanged() {
			refreshFilterSwitchState();
			redrawSyncState(addressBook.getSyncState());
        }
	}


	@Override
	public void onDestroyView() {
		if(addressBookAdapter != null) {
			// An IllegalStateException from unregistering is swallowed so the adapter is still
			// destroyed and teardown continues.
			try {
				addressBookAdapter.unregisterDataSetObserver(addressBookObserver);
			} catch (IllegalStateException ex) {
				CodeStyle.noop(ex);
			}

			addressBookAdapter.destroy();
		}
		super.onDestroyView();
	}

	@Override
	protected void redrawSyncState(final SyncState newSyncState) {
		super.redrawSyncState(newSyncState);
		boolean progressIsVisible = isProgressVisible(newSyncState);

		if (emptySearchView != null) {
			// An empty WIPER_ONLY list uses the plain update; every other case passes whether
			// progress is showing.
			if (addressBook.getRegisteredItems().isEmpty() && viewType == ViewType.WIPER_ONLY) {
				emptySearchView.update();
			} else {
				emptySearchView.update(progressIsVisible);
			}
		}

		// The blank-state event fires once, only when sync progress is hidden and the empty view
		// is actually visible.
		if (!blankStateTracked && !progressIsVisible && Android.isViewVisible(emptyView)) {
			blankStateTracked = true;
			track(MixPanel.Event.CONTACTS_BLANK_STATE_SHOWN);
		}
	}



	@Override
	protected boolean isProgressVisible(SyncState syncState) {
		// Progress shows only while the address book is empty, so a sync over existing contacts
		// leaves the list in place.
		return super.isProgressVisible(syncState) && (addressBook.isEmpty());
	}

	/**
	 * Collects the invite contact for each selected row, tracks one event per contact, then sends
	 * by email or SMS according to viewType. The activity finishes afterwards whatever the type.
	 */
	protected void inviteClicked() {
		List<String> contactsInfo = new ArrayList<>();
		for (Long id : addressBookAdapter.getSelectedItems()) {
			contactsInfo.add(addressBookAdapter.getInviteContact(id.intValue()));
		}

		inviteTracking(contactsInfo.size());

		Activity activity = getActivity();
		if (ViewType.INVITE_EMAIL.equals(viewType)) {
			String emailToInvite = "";
			Wiper.sendInviteEmail(activity, contactsInfo, emailToInvite);
		} else if (ViewType.INVITE_SMS.equals(viewType)) {
			Wiper.sendInviteSms(activity, contactsInfo);
		}
		activity.finish();
	}


	protected void selectAllClicked() {
		addressBookAdapter.selectAllItems();
		updateViewAfterSelect();
	}



	/**
	 * Selected contacts are split in two. Unregistered social friends are resolved asynchronously
	 * by social ID; the others use their first account, and those with none are dropped. Only
	 * direct accounts are tracked. With exactly one recipient in total, a chat with it opens; one
	 * account plus one social contact makes two, so the activity finishes instead.
	 */
	protected void onActionClick() {
		List<TAccount> accountList = Lists.newArrayList();
		List<ListenableFuture<TAccount>> socialContacts = Lists.newArrayList();
		for (Long id : addressBookAdapter.getSelectedItems()) {
			AddressBookItem item = addressBookAdapter.getItem(id.intValue());
			if (!item.isWiperUser() && item.isSocialFriend()) {
				socialContacts.add(Wiper.requestAccountBySocialID(item.getSocialID(), item.getName()));
			} else {
				Optional<TAccount> account = getContactForAddressBookItem(item);
				if (account.isPresent()) accountList.add(account.get());
			}
		}

		musicTracking(accountList.size());

		Activity activity = getActivity();
		Wiper.sendMultipleChat(activity, accountList, Optional.absent(), Collections.emptyList(), sharingItems);
		Wiper.sendTunesToMultipleUsers(activity, socialContacts, sharingItems);
		if (accountList.size() + socialContacts.size() == 1) {
			if (accountList.isEmpty()) {
				Wiper.startChatWith(activity, socialContacts.get(0));
			} else {
				Wiper.startChatWith(activity, accountList.get(0), false, true);
			}
		} else {
			activity.finish();
		}
	}



	protected void onFABClick() {
		onInviteClick();
	}



	/**
	 * Takes the first value of the account map; absent when the map is empty or that value is
	 * null.
	 */
	private Optional<TAccount> getContactForAddressBookItem(AddressBookItem addressBookItem) {
		Optional<TAccount> account;
		if (addressBookItem.accounts().values().isEmpty()) {
			account = Optional.absent();
		} else {
			account = Optional.<TAccount> fromNullable(addressBookItem.accounts().values().iterator().next());
		}
		return account;
	}



	public static void invite(final Activity activity, ViewType viewType) {
		// Invites with no preselected contacts.
		invite(activity, Collections.<String>emptyList(), viewType);
	}



	public static void invite(final Activity activity, List<String> contactsInfo, ViewType viewType) {
		if (ViewType.INVITE_EMAIL == viewType) {
			String emailToInvite = "";
			Wiper.sendInviteEmail(activity, contactsInfo, emailToInvite);
		} else if (ViewType.INVITE_SMS == viewType) {
			Wiper.sendInviteSms(activity, contactsInfo);
		} else {
			// Any type other than the two invite types falls back to the invite dialog.
			invitePeopleDialog(activity);
		}
	}



	/**
	 * Emits one INVITED_USER event per contact, e.g. three contacts give three events, and none
	 * without a source. Here source must be an InvitationSource, otherwise the cast throws
	 * ClassCastException.
	 */
	private void inviteTracking(int inviteCount) {
		MixPanel.Event.InvitationMethod method = getInvitationMethod(viewType);
		if ((source == null) || (method == null)) return;
		for (int counter = inviteCount; counter > 0; counter--) {
			track(MixPanel.Event.INVITED_USER((MixPanel.Event.InvitationSource) source, method));
		}
	}



	/**
	 * One SONG_SENT_PEOPLE event per direct recipient; source must be a SongStartedFrom here, or
	 * the cast throws ClassCastException.
	 */
	private void musicTracking(int count) {
		if (source == null) return;
		for (int counter = count; counter > 0; counter--) {
			track(MixPanel.Event.SONG_SENT_PEOPLE((MixPanel.Event.SongStartedFrom) source));
		}
	}



	/**
	 * Maps the two invite types to their method; every other type maps to OTHER.
	 */
	private static MixPanel.Event.InvitationMethod getInvitationMethod(ViewType viewType) {
		MixPanel.Event.InvitationMethod method;
		switch (viewType) {
			case INVITE_EMAIL:
				method = MixPanel.Event.InvitationMethod.EMAIL;
				break;
			case INVITE_SMS:
				method = MixPanel.Event.InvitationMethod.SMS;
				break;
			default:
				method = MixPanel.Event.InvitationMethod.OTHER;
		}
		return method;
	}



	@Override
	public void onDestroy() {
		if (addressBookAdapter != null) addressBookAdapter.destroy();
		super.onDestroy();
	}

	@Override
	public void onSyncStateChanged(SyncState newSyncState) {
		// State changes reach the superclass only when the adapter exists and either the list is
		// empty or the state is Synchronized, so a filled list ignores intermediate sync states.
		if (addressBookAdapter == null || (!addressBookAdapter.isEmpty() && newSyncState != SyncState.Synchronized)) return;
		super.onSyncStateChanged(newSyncState);
	}

	@Override
	public FilterableAdapter getAdapter() {
		return addressBookAdapter;
	}

	public void setOpenChatOnClick(final boolean openChatOnClick) {
		this.openChatOnClick = openChatOnClick;
	}

	public void setSentFrom(final MixPanel.Event.SongStartedFrom sentFrom) {
		this.sentFrom = sentFrom;
	}

	public void setSharingItems(final List<MediaItem> sharingItems) {
		this.sharingItems = sharingItems;
	}

	public void setSource(final MixPanel.Property source) {
		this.source = source;
	}
	
	/**
	 * Must be called before onViewCreated, because the adapter, header setup and click handling
	 * all read this value.
	 */
	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

}
