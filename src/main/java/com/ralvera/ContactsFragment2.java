/*
 * Runs the contacts tab over the app's address book. onViewCreated builds a ContactsViewAdapter
 * for the chosen view type and observes both it and its has-account list, and each change rechecks
 * the filter switch and the empty and sync state. The subclass calls setupListView once views are
 * found; it adds the DEFAULT header and footer rows, attaches the adapter and wires the empty
 * views. Search start and end hide and restore those rows, and a row tap opens a profile, the
 * invite dialog or user search, or toggles selection, depending on the view type.
 */
package com.ralvera;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.MainActivity;
import com.ralvera.android.ui.contacts.AddressBookProfileView;
import com.ralvera.android.ui.contacts.ContactsFilterSwitchView;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.android.ui.contacts.EmptyContactsView;
import com.ralvera.android.ui.contacts.invite.InviteDialogFragment;
import com.ralvera.android.ui.contacts.invite.InviteItemView;
import com.ralvera.android.ui.contacts.search.UserSearchActivity;
import com.ralvera.android.ui.contacts.search.UserSearchItemView;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.EmptySearchView;
import com.ralvera.android.ui.wallet.view.WalletOperationType;
import com.ralvera.core.SyncState;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Contacts tab list. Its view type picks which contact list the adapter wraps. Only DEFAULT adds
 * the padding and filter switch rows as list headers and the invite, search and profile rows as
 * list footers.
 */
public class ContactsFragment2 extends SyncableListFragment<StickyListHeadersListView> implements AdapterView.OnItemClickListener,
		EmptyContactsView.InviteListener, SearchHandler.SearchListener, EventRegistrable {
	private static final Logger LOG = LoggerFactory.getLogger(ContactsFragment2.class);
	private static final SearchType searchType = SearchType.CONTACTS;

	protected EmptyContactsView emptyContactsView;
	protected EmptyFilterView emptyFilterView;

	/**
	 * One observer instance, so the same object can be unregistered from both adapters in
	 * onDestroyView.
	 */
	private final ContactsObserver dataObserver = new ContactsObserver();
	/**
	 * Set by createFragment on the instance rather than in the arguments, so onSaveInstanceState
	 * and onCreate carry it across recreation.
	 */
	private ContactsViewType viewType;
	private WalletOperationType walletOperationType;

	/**
	 * Both stay absent until the options menu is created; the invite item also stays absent when
	 * the menu has no such item.
	 */
	private Optional<MenuItem> newContactMenuItem = Optional.absent();
	private Optional<MenuItem> inviteMenuItem = Optional.absent();

	private AddressBook dataStore;
	/**
	 * Exists only from onViewCreated until onDestroyView, so code run outside that span checks it
	 * for null.
	 */
	public ContactsViewAdapter adapter;

	private ContactsFilterSwitchView filterSwitchView;
	private UserSearchItemView userSearchItemView;
	private AddressBookProfileView addressBookProfileView;
	private InviteItemView inviteItemView;
	private EmptySearchView emptySearchView;

	private boolean blankStateTracked;
	/**
	 * The list that already got the DEFAULT header and footer rows, so a repeat setupListView on
	 * the same list doesn't add them twice.
	 */
	private StickyListHeadersListView lastListView;

	public ContactsFragment2() {
		this.layoutRes = R.layout.fragment_contacts;
	}

	public static ContactsFragment2 newInstance() {
		return createFragment(ContactsViewType.DEFAULT);
	}

	public static ContactsFragment2 newInstance(final ContactsViewType chooseType) {
		return createFragment(chooseType);
	}

	/**
	 * Only DEFAULT mode reacts: a WIPER switch state narrows the adapter to the has-account list,
	 * and any other state shows every contact. The fragment's own viewType stays DEFAULT, so this
	 * can be undone.
	 */
	private void onFilterStateChanged(final ContactsFilterSwitchView.State newState) {
		if ((adapter == null) || (viewType != ContactsViewType.DEFAULT)) {
			return;
		}

		if (viewType == ContactsViewType.DEFAULT && newState == ContactsFilterSwitchView.State.WIPER) {
			adapter.setViewType(ContactsViewType.WIPER_ONLY);
		} else {
			adapter.setViewType(ContactsViewType.DEFAULT);
		}
	}

	private void openContactProfile(final AddressBookItem contact, final int position) {
		LOG.debug("openContactProfile({})", position);

		onEvent(AnalyticsEvents.contactProfileViewed(Properties.ViewedContactProfileFrom.CONTACT_TAB));

		UiUtils.openContactProfile(getActivity(), contact);
	}

	/**
	 * The instance is the injectable subclass, whose view callback runs setupListView; the builder
	 * is used only for its argument bundle.
	 */
	private static ContactsFragment2 createFragment(final ContactsViewType viewType) {
		final InjectableContactsFragment.ContactsFragmentBuilder builder = InjectableContactsFragment.builder();
		final InjectableContactsFragment fragment = new InjectableContactsFragment();
		fragment.setArguments(builder.args());
		((ContactsFragment2) fragment).viewType = Checks.checkNotNull(viewType);
		((ContactsFragment2) fragment).walletOperationType = null;
		return fragment;
	}

	/**
	 * Show invitation dialog using {@link InviteDialogFragment}
	 */
	public static void openInviteDialog(final Activity resultActivity) {
		InviteDialogFragment.showInviteDialog(resultActivity, Properties.InvitationSource.INVITE_FRIENDS_CONTACTS);
	}

	private void updateFilterSwitchVisibility() {
		// The switch shows only when the has-account list has any rows. For example, a count of 3
		// shows it and leaves its state alone, while 0 hides it and, in DEFAULT mode, resets it to
		// ALL.
		final int count = (adapter == null) ? 0 : adapter.wiperContacts.getCount();
		final boolean shown = (count > 0);

		filterSwitchView.setVisible(shown);

		if ((viewType == ContactsViewType.DEFAULT) && !shown) {
			filterSwitchView.setState((count == 0) ? ContactsFilterSwitchView.State.ALL : ContactsFilterSwitchView.State.WIPER);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A viewType set by createFragment wins; the saved one is used only when the system
		// recreated the fragment without it.
		if ((savedInstanceState != null) && (viewType == null) && savedInstanceState.containsKey("viewType")) {
			viewType = (ContactsViewType)savedInstanceState.getSerializable("viewType");
		}
		final FragmentActivity activity = getActivity();

		// Made before any view exists, because setupListView and the search callbacks use them,
		// and they are kept when the view is recreated.
		filterSwitchView = ContactsFilterSwitchView.create(activity);
		emptySearchView = new EmptySearchView(activity);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Optional.of throws on null, so the inflated menu must define the new contact item; the
		// invite item may be missing.
		newContactMenuItem = Optional.of(menu.findItem(R.id.menu_new_contact));
		inviteMenuItem = Optional.fromNullable(menu.findItem(R.id.menu_invite));
		ViewUtils.setMenuItemsVisible(newContactMenuItem, viewType == ContactsViewType.DEFAULT);
		updateMenuItems();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final WiperApplication app = WiperApplication.getInstance();

		// The adapter wraps the app-wide address book, and the observer is registered on both the
		// shown list and the has-account list.
		dataStore = app.addressBook;
		adapter = new ContactsViewAdapter(dataStore, viewType);
		adapter.registerDataSetObserver(dataObserver);
		adapter.wiperContacts.registerDataSetObserver(dataObserver);
		setSyncSource(dataStore);
		updateState(dataStore.syncTracker.getState());
	}

	@Override
	public final void applySearchHandler(final SearchHandler handler) {
		handler.addListener(this);
		handler.setSearchType(searchType);
	}

	@Override
	public final void onStateChanged(final SyncState state) {
		// A state change is passed on only while the list is empty or once sync has finished, so a
		// filled list keeps its look during a sync. Before the view exists the adapter is null,
		// and every change is dropped.
		if ((adapter != null) && (adapter.isEmpty() || (state == SyncState.Synchronized))) {
			super.onStateChanged(state);
		}
	}

	@Override
	public final void onInviteClick() {
		openInviteDialog(getActivity());
	}

	@Override
	public final boolean isSyncing(final SyncState state) {
		// Counts as syncing only while the address book has no items, so later syncs don't hide an
		// existing list behind a loading state.
		return super.isSyncing(state) && dataStore.items.isEmpty();
	}

	@Override
	public final void updateState(final SyncState state) {
		super.updateState(state);
		final boolean syncing = isSyncing(state);

		if (emptySearchView != null) {
			// In WIPER_ONLY mode with no friends, the empty content is shown whatever the sync
			// state.
			if (dataStore.friends.isEmpty() && (viewType == ContactsViewType.WIPER_ONLY)) {
				emptySearchView.showEmptyContent();
			} else {
				emptySearchView.updateEmptyState(syncing);
			}
		}

		// Reports the blank state at most once per instance, and only once sync has stopped and
		// the empty view is visible.
		if (!blankStateTracked && !syncing && ViewUtils.isVisible(emptyContactsView)) {
			blankStateTracked = true;
			onEvent(AnalyticsEvents.VIEWED_CONTACTS_BLANK_STATE);
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable("viewType", viewType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final Optional<FilterableAdapter> getSelectionProvider() {
		return Optional.<FilterableAdapter>fromNullable(adapter);
	}

	@Override
	public void onDestroyView() {
		// Both registrations are undone before the adapter is dropped; an IllegalStateException
		// from either is logged, so teardown still reaches super.
		if (adapter != null) {
			try {
				adapter.unregisterDataSetObserver(dataObserver);
				adapter.wiperContacts.unregisterDataSetObserver(dataObserver);
			} catch (IllegalStateException e) {
				LOG.warn("onDestroyView() - unregisterDataSetObserver() threw: {}", e);
			}
			adapter.clear();
			adapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public final void onSearchStart() {
		// This assumes setupListView ran in DEFAULT mode. Those header and footer views are created
		// nowhere else.
		inviteItemView.showBannerChained(false);
		filterSwitchView.setVisible(false);
		userSearchItemView.setShown(false);
		addressBookProfileView.setVisible(false);
		ViewUtils.setMenuItemsVisible(newContactMenuItem, false);
	}

	@Override
	public final void onSearchEnd() {
		// Reverses onSearchStart, except for the filter switch, which comes back only if the
		// has-account list has rows.
		inviteItemView.showBannerChained(true);
		updateFilterSwitchVisibility();
		userSearchItemView.setShown(true);
		addressBookProfileView.setVisible(true);
		ViewUtils.setMenuItemsVisible(newContactMenuItem, viewType == ContactsViewType.DEFAULT);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		view.setLongClickable(false);

		// Header rows come before the contacts and footer rows after them, so an index below 0 or
		// past the last contact means a header or footer was tapped. For example, with 2 headers,
		// position 3 is contact 1.
		final int index = position - listView.getHeaderViewsCount();

		// DEFAULT range-checks the index so header and footer taps reach their own actions.
		// WIPER_ONLY has no such rows, so each index is a contact. The invite types toggle the
		// tapped row and refresh the invite menu item.
		switch (viewType) {
			case DEFAULT:
				if ((index >= 0) && (index < adapter.getCount())) {
					openContactProfile(adapter.getContact(index), index);
				} else if (view instanceof InviteItemView) {
					openInviteDialog(getActivity());
				} else if (view instanceof UserSearchItemView) {
					onEvent(AnalyticsEvents.USERNAME_QUERY_INITIATED);
					UserSearchActivity.start(getActivity());
				} else if (view instanceof AddressBookProfileView) {
					UiUtils.openMyProfile(getActivity());
				}
				break;

			case WIPER_ONLY:
				openContactProfile(adapter.getContact(index), index);
				break;

			default:
				adapter.toggleAt(index);
				updateMenuItems();
				break;
		}
	}

	/**
	 * Enables the invite item only while the wrapped list has a selection: 0 selected rows disable
	 * it and 2 enable it.
	 */
	public final void updateMenuItems() {
		final Set<ImmutablePair<MenuItem, ContactsViewAdapter>> pairs
			= OptionalUtils.zipOptionals(inviteMenuItem, Optional.fromNullable(adapter)).asSet();

		for (final ImmutablePair<MenuItem, ContactsViewAdapter> pair : pairs) {
			pair.getLeft().setEnabled(pair.getRight().getSelectedCount() > 0);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The activity lookup can give null, which is skipped; otherwise the shared search is
		// cleared whenever this tab pauses.
		final MainActivity main = MainActivity.getInstance().get();
		if (main != null) {
			main.searchDelegate.clear();
		}
	}

	/**
	 * This keeps the filter switch and the empty or sync state in step with each adapter data
	 * change and each change of the users' list, which loads apart from the shown one.
	 */
	final class ContactsObserver extends DataSetObserver {
		@Override
		public final void onChanged() {
			updateFilterSwitchVisibility();
			updateState(dataStore.syncTracker.getState());
		}
	}

	@Override
	public final void onDestroy() {
		// After onDestroyView the adapter is already null, so this clears only if the view was
		// never torn down.
		if (adapter != null) {
			adapter.clear();
		}
		super.onDestroy();
	}

	/**
	 * Runs once the subclass has found the views, so emptyContactsView is set and the adapter
	 * exists. Rows are added only in DEFAULT mode, and only once per list.
	 */
	protected final void setupListView() {
		final StickyListHeadersListView list = listView;

		if ((viewType == ContactsViewType.DEFAULT) && (lastListView != list)) {
			final Context context = getActivity();

			lastListView = list;

			{
				final int sizeInPixels = (int)context.getResources().getDimension(R.dimen.toolbar_fragment_padding_size);
				final View paddingView = new View(context);
				final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						sizeInPixels);
				paddingView.setLayoutParams(params);
				list.addHeaderView(paddingView);
			}
			list.addHeaderView(filterSwitchView);
			filterSwitchView.stateListeners.add(new ContactsFilterSwitchView.StateListener() {
				@Override
				public final void onStateChanged(final ContactsFilterSwitchView.State newState) {
					ContactsFragment2.this.onFilterStateChanged(newState);
				}
			});
			filterSwitchView.setState(ContactsFilterSwitchView.State.ALL);

			inviteItemView = new InviteItemView(context);
			list.addFooterView(inviteItemView);

			userSearchItemView = new UserSearchItemView(context);
			list.addFooterView(userSearchItemView);
			addressBookProfileView = AddressBookProfileView.create(context);
			list.addFooterView(addressBookProfileView);
		}

		list.setOnItemClickListener(this);
		list.setLongClickable(false);
		list.setDivider(getResources().getDrawable(R.drawable.view_contacts_fragment_divider));

		emptyContactsView.addListener(this);
		emptyContactsView.setHintText(R.string.no_contacts);
		emptyContactsView.setInviteLinkVisible(false);

		final StickyListHeadersListView currentList = listView;

		// Attached only when both exist; the sync state is then applied to the newly attached
		// list.
		if ((adapter != null) && (currentList != null)) {
			currentList.setAdapter(adapter);
			updateState(dataStore.syncTracker.getState());
		}

		if (filterSwitchView != null) {
			// Reapplies the switch state so the adapter matches it; for example, WIPER narrows it
			// to the has-account list again.
			onFilterStateChanged(filterSwitchView.getCurrentState());
		}

		updateFilterSwitchVisibility();
		// Weak references keep the empty search view from holding the adapter, list or empty views
		// alive after this fragment drops them.
		emptySearchView.setAdapter(new WeakReference<FilterableAdapter>(adapter));
		emptySearchView.setListView(new WeakReference<>(currentList));
		emptySearchView.setEmptyContentView(new WeakReference<ViewGroup>(emptyContactsView));
		emptySearchView.setEmptyFilterView(new WeakReference<EmptyFilterView>(emptyFilterView));

		if (dataStore.friends.isEmpty() && (viewType == ContactsViewType.WIPER_ONLY)) {
			emptySearchView.showEmptyContent();
		}
	}
}
