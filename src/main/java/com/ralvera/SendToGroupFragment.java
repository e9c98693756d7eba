/*
 * Lists group chats so the user can pick a room to send a message to; subclasses decide what
 * happens in onGroupSelected. The adapter is built without indicators once a client and a room
 * archive exist. This happens from onViewCreated and again on resume, and onDestroyView releases
 * it. A row click maps the list position to a room and passes it to onGroupSelected. sendToGroup
 * splits a message with several attachments into one message per attachment, and each is sent
 * after its media is expanded, or as it was if expansion fails.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.search.SearchType;
import com.ralvera.android.ui.util.view.EmptySearchView;
import com.ralvera.core.SyncState;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SendToGroupFragment extends SyncableListFragment<ListView>
        implements GroupSelectionListener, SearchHandler.SearchListener, EventRegistrable{
    static final Logger log = LoggerFactory.getLogger(SendToGroupFragment.class);
    private static final SearchType searchType = SearchType.GROUPS;

    GroupsListAdapter adapter;
    private final AdapterObserver observer = new AdapterObserver();

    private EmptySearchView emptySearchView;
    /**
     * Refreshed on every setupAdapter call and read by the empty search view.
     */
    private Optional<RoomArchive> groups = Optional.absent();

    public SendToGroupFragment() {
        layoutRes = R.layout.fragment_send_to_group;
    }

    private void setupAdapter() {
        WiperApplication application = WiperApplication.getInstance();
        WiperClient client = application.ensureSession(getActivity());
        groups = application.getRoomArchiveOptional();

        log.debug("On core data initialize ralvera client instance was {}", client);
        // Returns early while there is no client or archive, or once an adapter exists, so
        // repeated calls create at most one adapter per view.
        if (client == null || !groups.isPresent() || adapter != null) return;

        // No footers are added here, so list positions past the headers map straight to adapter
        // rows.
        adapter = GroupsListAdapter.createWithoutIndicators(client.roomArchive, client);
        adapter.registerDataSetObserver(observer);
        final ListView listView = this.listView;
        if (adapter != null) {
            if (emptySearchView != null) {
                emptySearchView.setAdapter(new WeakReference<>(adapter));
            }
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
    }

    final class AdapterObserver extends DataSetObserver {
        @Override public void onChanged() {
            // Search start and end also call this, which refreshes the empty state without a data
            // change.
            emptySearchView.updateEmptyState(false);
            super.onChanged();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptySearchView = new EmptySearchView(getActivity()) {
            @Override
            public boolean shouldShowEmptyContent(boolean forceEmpty) {
                // This is the reverse of the archive check in GroupsListFragment: empty content
                // shows when forced or when the archive matches EMPTY_PREDICATE.
                return forceEmpty || OptionalUtils.matches(groups, Archivable.EMPTY_PREDICATE);
            }
        };
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = this.listView;
        listView.setDivider(getResources().getDrawable(R.drawable.view_messages_fragment_divider));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListView listView = SendToGroupFragment.this.listView;
                Adapter adapter = SendToGroupFragment.this.adapter;

                // Only adapter rows can be selected; a header or footer position throws instead.
                if (position < listView.getHeaderViewsCount() ||
                        position >= adapter.getCount() + listView.getHeaderViewsCount()) {
                    throw Exceptions.unsupported("STUB!");
                }

                // Example: with 1 header, list position 3 selects adapter row 2.
                RoomChat conversation = (RoomChat) adapter.getItem(position - listView.getHeaderViewsCount());
                log.debug("group selected, id={}", conversation.getID());
                onGroupSelected(conversation);
            }
        });

        // Builds the adapter once the view exists; onResume retries if the client or archive was
        // not ready yet.
        setupAdapter();
    }

    protected static void sendToGroup(RoomChat room, NewMessage message) {
        final List<AttachmentFile> attachments = message.attachments;
        // With null or at most one attachment, the message goes out whole.
        if (null == attachments || attachments.size() <= 1) {
            sendSingle(room, message);
        } else {
            // Each attachment goes out as its own message; the text rides along with the last one.
            final int textIndex = attachments.size() - 1;
            // Example: 3 attachments give 3 messages, each with one attachment, and textIndex 2
            // puts the text on the third message.
            for (int i = 0; i < attachments.size(); i++) {
                final NewMessage.Builder builder = new NewMessage.Builder();
                builder.attachments = Collections.singletonList(attachments.get(i));
                if (i == textIndex) {
                    builder.text = message.text;
                }
                sendSingle(room, builder.build());
            }
        }
    }

    private static void sendSingle(final RoomChat room, final NewMessage message) {
        // Sends the expanded message on success and the original, unchanged message on failure, so
        // a send is attempted either way. The callbacks run on MainThreadExecutor's instance.
        Futures.addCallback(UiUtils.expandMediaItems(message), new FutureCallback() {
                    @Override
                    public void onSuccess(@Nullable Object result) {
                        NewMessage expandedMessage = (NewMessage) result;
                        room.send(expandedMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        room.send(message);
                    }
                }, MainThreadExecutor.getInstance());
    }

    /**
     * Created with the fragment and refreshed on every resume.
     */
    public final SearchHandler syncRegistry = new SearchHandler();
    @Override
    public final void applySearchHandler(SearchHandler handler) {
        handler.addListener(this);
        handler.setSearchType(searchType);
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
    public final void onDestroyView() {
        // Unregisters the observer and drops the adapter, so setupAdapter builds a new one for the
        // next view.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.clear();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onSearchStart() {
        observer.onChanged();
    }

    @Override
    public final void onSearchEnd() {
        observer.onChanged();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Retries the adapter setup and then forces an observer refresh of the empty state.
        setupAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (syncRegistry != null) {
            syncRegistry.refresh();
        }
    }
}
