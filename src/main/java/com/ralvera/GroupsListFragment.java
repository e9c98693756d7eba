/*
 * Lists group chats from the room archive and keeps the list's footers, menu items and empty
 * states in step with the data and with searches. Subclasses bind the views and then call
 * setupViews. setupViews creates the create item, hands the views to the empty search view and
 * calls setupAdapter. setupAdapter builds the adapter once a client and an archive exist, adds the
 * create item and hint as footers, and registers AdapterObserver to refresh footers and empty
 * state on data changes. onResume retries that setup, and onDestroyView unregisters and drops the
 * adapter.
 */
package com.ralvera;

import android.database.DataSetObserver;
import android.os.Bundle;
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
import com.ralvera.android.ui.groups.view.CreateItemView;
import com.ralvera.android.ui.groups.view.GroupsListHint;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.util.view.EmptySearchView;
import com.ralvera.core.SyncState;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsListFragment extends SyncableListFragment<ListView>
        implements SearchHandler.SearchListener, EventRegistrable {
    /**
     * Package visible; ChatsListFragment2 also uses it to log unknown footer clicks.
     */
    final static Logger log = LoggerFactory.getLogger(GroupsListFragment.class);
    private static final SearchType searchType = SearchType.GROUPS;

    GroupsListAdapter adapter;
    private final AdapterObserver observer = new AdapterObserver();
    /**
     * True while a search is active; while set, the create item stays hidden.
     */
    private boolean searchActive;

    private CreateItemView createItemView;
    private Optional<MenuItem> newChatItem = Optional.absent();
    private Optional<MenuItem> newGroupChatItem = Optional.absent();
    private GroupsListHint listHint;

    private EmptySearchView emptySearchView;
    protected EmptyFilterView emptyFilterView;
    protected ViewGroup emptyContentView;

    /**
     * Refreshed from the application on every setupAdapter call, and read by the observer and the
     * empty search view.
     */
    Optional<RoomArchive> groups = Optional.absent();

    public GroupsListFragment() {
        layoutRes = R.layout.fragment_groups;
    }

    /**
     * List positions count header views, so subtracting them gives the adapter index. Example:
     * with 2 headers, list position 5 gives adapter index 3.
     */
    static int toAdapterPosition(int listPos, ListView listView) {
        return listPos - listView.getHeaderViewsCount();
    }

    /**
     * Returns a ChatsListFragment2 carrying a new builder's arguments, so callers get the subclass
     * that binds views and the menu.
     */
    public static GroupsListFragment newInstance() {
        ChatsListFragment2.Builder builder = ChatsListFragment2.builder();
        ChatsListFragment2 fragment = new ChatsListFragment2();
        fragment.setArguments(builder.args());
        return fragment;
    }

    /**
     * Runs when the adapter's data changes, and is also called directly when a search starts or
     * ends.
     */
    final class AdapterObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The create item shows only when rows exist and no search is active.
            boolean hasItems = adapter != null && !adapter.isEmpty();
            createItemView.showBannerChained(hasItems && !searchActive);

            // The hint shows the number of archived rooms. It is skipped when there is no
            // archive.
            for (RoomArchive a : groups.asSet()) {
                listHint.setHintCount(a.getArchivedRooms().size());
            }

            // The data has changed, so the empty view is updated without forcing the empty state.
            emptySearchView.updateEmptyState(false);
            super.onChanged();
        }
    }

    private void setupAdapter() {
        WiperApplication application = WiperApplication.getInstance();
        WiperClient client = application.ensureSession(getActivity());
        groups = application.getRoomArchiveOptional();

        log.debug("On core data initialize ralvera client instance was {}", client);
        // Returns early while there is no client or archive, or once an adapter exists. As a
        // result, calls from setupViews and onResume build at most one adapter per view.
        if (client == null || !groups.isPresent() || adapter != null) return;

        adapter = GroupsListAdapter.create(client.roomArchive, client);
        adapter.registerDataSetObserver(observer);
        final ListView listView = this.listView;
        if (adapter != null) {
            if (emptySearchView != null) {
                emptySearchView.setAdapter(new WeakReference<>(adapter));
            }
            if (listView != null) {
                // Footers are added before setAdapter, with the create item first. Its footer
                // index is therefore 0 and the hint's is 1, which ChatsListFragment2's click
                // handler expects.
                listView.addFooterView(createItemView);
                listHint = new GroupsListHint(listView.getContext());
                listView.addFooterView(listHint);
                listView.setAdapter(adapter);
                contextMenuDelegate.bindList(listView, adapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before setupViews hands it the list and the empty
        // views.
        emptySearchView = new EmptySearchView(getActivity()) {
            @Override
            public boolean shouldShowEmptyContent(boolean forceEmpty) {
                // the list (with its archived groups hint) shows while some room is archived too
                return forceEmpty || !OptionalUtils.matches(groups, Archivable.EMPTY_PREDICATE);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Relies on the subclass having inflated the menu first. The items are kept so that
        // searches can hide and show them.
        newChatItem = Optional.of(menu.findItem(R.id.menu_new_chat));
        newGroupChatItem = Optional.of(menu.findItem(R.id.menu_new_group_chat));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void applySearchHandler(SearchHandler handler) {
        handler.addListener(this);
        handler.setSearchType(searchType);
    }

    /**
     * listView, emptyContentView and emptyFilterView must be bound before this is called;
     * ChatsListFragment2 binds them in onViewChanged.
     */
    protected final void setupViews() {
        ListView listView = this.listView;
        listView.setDivider(getResources().getDrawable(R.drawable.view_messages_fragment_divider));

        createItemView = new CreateItemView(getActivity());

        // The empty search view holds only weak references to these views.
        emptySearchView.setListView(new WeakReference<>(listView));
        emptySearchView.setEmptyContentView(new WeakReference<>(emptyContentView));
        emptySearchView.setEmptyFilterView(new WeakReference<>(emptyFilterView));

        setupAdapter();
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        return contextMenuDelegate.onMenuItemSelected(item);
    }

    @Override
    public final boolean isSyncing(SyncState state) {
        // Reports syncing only when an adapter exists, it has no rows, and the base class is
        // syncing.
        final Optional<FilterableAdapter> optionalAdapter = Optional.<FilterableAdapter>fromNullable(adapter);
        return optionalAdapter.isPresent()
                && optionalAdapter.get().getCount() == 0 && super.isSyncing(state);
    }

    @Override
    public final void updateState(SyncState state) {
        super.updateState(state);
        // isSyncing is false when adapter is null, so the && stops before adapter.isEmpty() is
        // reached.
        final boolean syncing = isSyncing(state) && adapter.isEmpty();
        if (emptySearchView != null) {
            emptySearchView.updateEmptyState(syncing);
        }
    }

    @Override
    public final Optional<FilterableAdapter> getSelectionProvider() {
        return Optional.<FilterableAdapter>fromNullable(adapter);
    }

    @Override
    public void onDestroyView() {
        // Clearing adapter lets setupAdapter build a new one for the next view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.clear();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onSearchStart() {
        // The flag is set before the observer runs so that the observer hides the create item. The
        // new chat and new group menu items are hidden as well.
        searchActive = true;
        ViewUtils.setMenuItemsVisible(newChatItem, false);
        ViewUtils.setMenuItemsVisible(newGroupChatItem, false);
        observer.onChanged();
    }

    @Override
    public final void onSearchEnd() {
        // Clearing the flag lets the observer show the create item again when there are rows.
        searchActive = false;
        ViewUtils.setMenuItemsVisible(newChatItem, true);
        ViewUtils.setMenuItemsVisible(newGroupChatItem, true);
        observer.onChanged();
    }

    /**
     * Context menu positions are shifted by the header count before they reach the adapter.
     */
    private final GroupChatContextMenu contextMenuDelegate = new GroupChatContextMenu(this) {
        @Override
        public final int adjustPosition(int position, ListView listView) {
            return toAdapterPosition(position, listView);
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuDelegate.populateContextMenu(menu, v, menuInfo);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Retries setup in case the client or archive was missing earlier, then forces an observer
        // refresh.
        setupAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Clears any search left in the main activity's search delegate.
        MainActivity.getInstance().get().searchDelegate.clear();
    }
}
