/*
 * Shows the chat list and keeps its footers and empty state in step with the data. setupViews
 * builds the invite and user search footer views and then calls onCoreDataInitialized. That method
 * waits for the client and both archives, creates the ChatsAdapter once, adds three footers,
 * attaches the adapter and binds the context menu; onResume retries it until it succeeds.
 * ChatsDataObserver and the search start and end callbacks refresh sync state, footer visibility
 * and the archived hint count. onDestroyView releases the adapter so the next view builds a new
 * one.
 */
package com.ralvera;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.MainActivity;
import com.ralvera.android.ui.chats.ChatsListHint;
import com.ralvera.android.ui.contacts.invite.InviteItemView;
import com.ralvera.android.ui.contacts.search.UserSearchItemView;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.EmptySearchView;
import com.ralvera.core.SyncState;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatsListFragment extends SyncableListFragment<ListView>
		implements SearchHandler.SearchListener, EventRegistrable {
	static final Logger log = LoggerFactory.getLogger(ChatsListFragment.class);
	private static final SearchType searchType = SearchType.CHATS;

	/**
	 * Registered on the adapter when it is created, and also called directly when search starts or
	 * ends.
	 */
	private final ChatsDataObserver observer = new ChatsDataObserver();

	private Optional<MenuItem> newChatItem = Optional.absent();
	private Optional<MenuItem> newGroupChatItem = Optional.absent();
	private EmptySearchView emptySearchView;
	private InviteItemView inviteView;
	private UserSearchItemView userSearchView;
	ChatsAdapter adapter;

	private ChatsListHint hintView;
	Optional<RoomArchive> roomArchive = Optional.absent();
	Optional<ContactArchive> contactArchive = Optional.absent();
	private ContactsRepository contactsRepository;
	private boolean searchActive;

	protected ViewGroup emptyContentView;
	protected EmptyFilterView emptyFilterView;

	/**
	 * Overrides toAdapterPosition to subtract header rows, so long-press positions become adapter
	 * positions.
	 */
	private final ChatItemContextMenu contextMenu = new ChatItemContextMenu(this) {
		@Override
		protected final int toAdapterPosition(int listPosition, ListView listView) {
			return ChatsListFragment.toContentPosition(listPosition, listView);
		}
	};

	public ChatsListFragment() {
		layoutRes = R.layout.fragment_chats;
	}

	/**
	 * Example: with one header view, list position 3 is chat 2; header positions give negative
	 * values.
	 */
	static int toContentPosition(int listPosition, ListView listView) {
		return listPosition - listView.getHeaderViewsCount();
	}

	public static ChatsListFragment newInstance() {
		ChatsFragment.ChatsFragmentBuilder builder = ChatsFragment.newBuilder();
		// The arguments come from builder.args(), but the fragment is created directly instead of
		// through build.
		ChatsFragment fragment = new ChatsFragment();
		fragment.setArguments(builder.args());
		return fragment;
	}

	private void onCoreDataInitialized() {
		WiperApplication application = WiperApplication.getInstance();
		WiperClient client = application.ensureSession(getActivity());
		contactArchive = application.getContactArchiveOptional();
		roomArchive = application.getRoomArchiveOptional();
		log.debug("On core data initialize ralvera client instance was {}", client);
		// Leaves everything past the archives untouched when the client or either archive is
		// missing; onResume calls this again later.
		if (client == null || !contactArchive.isPresent() || !roomArchive.isPresent()) {
			return;
		}
		contactsRepository = client.contactsRepository;

		// The adapter is built once per view; onDestroyView sets it back to null.
		if (adapter == null) {
			adapter = ChatsAdapter.create(client.contactArchive);
			adapter.registerDataSetObserver(observer);

			ListView listView = this.listView;

			if (adapter != null) {
				if (emptySearchView != null) {
					emptySearchView.setAdapter(new WeakReference<>(adapter));
				}

				if (listView != null) {
					// This order fixes the footer positions used by ChatsFragment's click handler:
					// invite, then user search, then the archived hint. All three are added before
					// setAdapter.
					listView.addFooterView(inviteView);
					listView.addFooterView(userSearchView);
					hintView = new ChatsListHint(listView.getContext());
					listView.addFooterView(hintView);
					listView.setAdapter(adapter);
					// Until bind runs, populateContextMenu ignores every long press.
					contextMenu.bind(listView, adapter);
				}
			}

			if (contactsRepository != null) {
				applySearchHandler(MainActivity.getInstance().get().searchDelegate);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emptySearchView = new EmptySearchView(getActivity()) {
			@Override
			public final boolean shouldShowEmptyContent(boolean isSyncing) {
				// Shows the list while it has chats, and (with its archived chats hint) while some
				// chat is archived.
				return isSyncing ||
						!OptionalUtils.matches(contactArchive, Archivable.EMPTY_PREDICATE);
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// These items are kept so search can hide and show them. findItem can return null here,
		// and Optional.fromNullable keeps that as absent.
		newChatItem = Optional.fromNullable(menu.findItem(R.id.menu_new_chat));
		newGroupChatItem = Optional.fromNullable(menu.findItem(R.id.menu_new_group_chat));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void applySearchHandler(SearchHandler search) {
		search.addListener(this);
		search.setSearchType(searchType);
	}

	protected final void setupViews() {
		ListView listView = this.listView;
		listView.setDivider(getResources().getDrawable(R.drawable.view_messages_fragment_divider));

		FragmentActivity act = getActivity();
		// The footer views are created here, before onCoreDataInitialized adds them to the list.
		inviteView = new InviteItemView(act).showBannerChained(false);
		userSearchView = new UserSearchItemView(act);

		emptySearchView.setListView(new WeakReference<>(listView));
		emptySearchView.setEmptyContentView(new WeakReference<>(emptyContentView));
		emptySearchView.setEmptyFilterView(new WeakReference<>(emptyFilterView));

		onCoreDataInitialized();
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		return contextMenu.handleMenuItem(item);
	}

	@Override
	public final boolean isSyncing(SyncState state) {
		Optional<ChatsAdapter> probablyAdapter = Optional.fromNullable(adapter);
		// False while there is no adapter or while the adapter holds any chats.
		return probablyAdapter.isPresent()
				&& probablyAdapter.get().getCount() == 0
				&& super.isSyncing(state);
	}

	@Override
	public final void updateState(SyncState state) {
		super.updateState(state);
		// The && stops before adapter.isEmpty when isSyncing is false, which it always is while
		// adapter is null.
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
		if (adapter != null) {
			// Unregistered before release; setting the field to null lets onCoreDataInitialized
			// create a fresh adapter for the next view.
			adapter.unregisterDataSetObserver(observer);
			adapter.release();
			adapter = null;
		}
		super.onDestroyView();
	}

	@Override
	public final void onSearchStart() {
		searchActive = true;
		ViewUtils.setMenuItemsVisible(newChatItem, false);
		ViewUtils.setMenuItemsVisible(newGroupChatItem, false);
		// Called directly so the invite and user search footers hide during search and come back
		// after it, even without a data change.
		observer.onChanged();
	}

	@Override
	public final void onSearchEnd() {
		searchActive = false;
		ViewUtils.setMenuItemsVisible(newChatItem, true);
		ViewUtils.setMenuItemsVisible(newGroupChatItem, true);
		observer.onChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		contextMenu.populateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Retries setup in case the client or archives were not ready when the view was set up;
		// notifying the adapter then runs ChatsDataObserver.
		onCoreDataInitialized();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		MainActivity mainActivity = MainActivity.getInstance().get();
		mainActivity.searchDelegate.refresh();
	}

	final class ChatsDataObserver extends DataSetObserver {
		@Override
		public final void onChanged() {
			// Needs contactsRepository, inviteView, userSearchView and hintView set up. The observer is
			// registered only after onCoreDataInitialized, which sets them.
			ChatsListFragment.this.updateState(contactsRepository.getState());

			// True with no adapter or no chats. The footers are shown only when the list has chats
			// and no search is running.
			final boolean isListEmpty = !(adapter != null && !adapter.isEmpty());
			inviteView.showBannerChained(!isListEmpty && !searchActive);
			userSearchView.setShown(!isListEmpty && !searchActive);

			// Runs only while the contact archive is present.
			for (ContactArchive archive : contactArchive.asSet()) {
				hintView.setHintCount(archive.getArchived().size());
			}

			super.onChanged();
		}
	}
}
