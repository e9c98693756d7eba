/*
 * Shows contacts in a sticky-header list. setupList adds the caller's header views and wires the
 * empty and filter views. If an adapter has already been assigned to the public adapter field,
 * setupList also attaches it and sets the contacts search type. Taps reach the
 * ContactSelectionListener as header clicks, selection toggles or contact clicks.
 * ContactsDataObserver is registered only between onResume and onPause and refreshes the sync
 * state on each data change.
 */
package com.ralvera;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.EmptyContactsView;
import com.ralvera.android.ui.contacts.invite.InviteDialogFragment;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.EmptySearchView;
import com.ralvera.core.SyncState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsListFragment extends SyncableListFragment<StickyListHeadersListView>
		implements AdapterView.OnItemClickListener, EmptyContactsView.InviteListener, EventRegistrable {
	private static final Logger log = LoggerFactory.getLogger(ContactsListFragment.class);
	private static final SearchType searchType = SearchType.CONTACTS;

	/**
	 * Read once by setupList and then emptied.
	 */
	protected ArrayList<? extends View> headerViews;
	protected EmptyContactsView emptyContactsView;
	protected EmptyFilterView emptyFilterView;

	/**
	 * Assigned from outside; it must be set before setupList runs to be attached to the list.
	 */
	public ContactsPresenter adapter;
	public SearchHandler searchRegistry;
	public ContactSelectionListener listener;
	private final ContactsDataObserver observer = new ContactsDataObserver();

	private EmptySearchView emptySearchView;
	/**
	 * Read only in setupList, so changes made after that never reach the empty view.
	 */
	public int hintTextRes = R.string.tell_a_friend_description;

	public ContactsListFragment() {
		layoutRes = R.layout.fragment_compose;
	}

	public static ContactsListFragment newInstance(ArrayList<? extends View> headerViews) {
		ContactsFragment.ContactsFragmentBuilder builder = ContactsFragment.newBuilder();
		builder.args().putSerializable("headerList", headerViews);
		ContactsFragment fragment = new ContactsFragment();
		fragment.setArguments(builder.args());
		return fragment;
	}

	protected final void setupList() {
		StickyListHeadersListView listView = this.listView;
		listView.setDivider(getResources().getDrawable(R.drawable.view_contacts_fragment_divider));
		listView.setOnItemClickListener(this);
		for (View headerView : headerViews) {
			listView.addHeaderView(headerView);
		}
		// Emptied so that a later setupList call adds no header twice.
		headerViews.clear();
		emptyContactsView.addListener(this);
		emptyContactsView.setHintText(hintTextRes);
		emptyContactsView.setInviteLinkVisible(true);

		final ContactsPresenter adapter = this.adapter;

		if (adapter != null) {
			if (emptySearchView != null) {
				emptySearchView.setAdapter(new WeakReference<>(adapter));
			}

			if (listView != null) {
				listView.setAdapter(adapter);
			}

			applySearchType(adapter.searchHandler);
		}

		emptySearchView.setListView(new WeakReference<>(listView));
		emptySearchView.setEmptyContentView(new WeakReference<>(emptyContactsView));
		emptySearchView.setEmptyFilterView(new WeakReference<>(emptyFilterView));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emptySearchView = new EmptySearchView(getActivity());
	}

	public final void applySearchType(SearchHandler search) {
		search.setSearchType(searchType);
	}

	@Override
	public final void applySearchHandler(SearchHandler search) {
		applySearchType(search);
	}

	@Override
	public final void onInviteClick() {
		InviteDialogFragment.showInviteDialog(getActivity(), Properties.InvitationSource.INVITE_FRIENDS_CONTACTS);
	}

	@Override
	public final boolean isSyncing(SyncState state) {
		// False with no adapter or while the adapter holds any contacts.
		return (adapter != null
				&& adapter.getCount() == 0
				&& super.isSyncing(state));
	}

	@Override
	public final void updateState(SyncState state) {
		super.updateState(state);
		// The && stops before adapter.isEmpty when isSyncing is false, as it is with a null
		// adapter.
		boolean isSyncing = (isSyncing(state) && adapter.isEmpty());
		if (emptySearchView != null) {
			emptySearchView.updateEmptyState(isSyncing);
		}
	}

	@Override
	public final Optional<FilterableAdapter> getSelectionProvider() {
		return Optional.<FilterableAdapter>fromNullable(adapter);
	}

	@Override
	public void onDestroyView() {
		// No unregistering is needed here, since onPause has already removed the observer.
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
		// Example: with two headers, position 1 reports onHeaderClick(1), and position 4 is
		// content row 2, which is toggled in selection mode or otherwise opened as a contact. With
		// no listener set, taps are ignored.
		int headersCount = this.listView.getHeaderViewsCount();
		if (this.listener != null) {
			if (position < headersCount) {
				this.listener.onHeaderClick(position);
			} else if (adapter.selectionMode) {
				int contentPos = position - headersCount;
				adapter.toggleSelection(contentPos);
				this.listener.onSelectionChanged(contentPos);
			} else {
				Contact contact = adapter.getItem(position - headersCount);
				this.listener.onContactClick(contact);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			// Triggers the observer that was just registered, so state is refreshed on return.
			adapter.notifyDataSetChanged();
		}

		if (searchRegistry != null) {
			searchRegistry.refresh();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();

		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
	}

	public interface ContactSelectionListener {
		void onContactClick(Contact contact);

		void onSelectionChanged(int pos);

		void onHeaderClick(int pos);
	}

	final class ContactsDataObserver extends DataSetObserver {
		@Override
		public final void onChanged() {
			super.onChanged();
			// The sync state comes from the adapter's own search handler.
			ContactsListFragment.this.updateState(adapter.searchHandler.getSyncState());
		}
	}
}
