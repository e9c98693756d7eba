/*
 * Shows the conversation list, built from the client's contacts and local contacts once the client
 * exists. The list has a search row as its header and an invite row as its footer. Adapter set-up
 * is tried from onCreate, from onResume and after the views are injected, and it attaches to the
 * list only once both the adapter and the views exist. Each change in the adapter's data reaches
 * SelectionHandler, which redraws the sync state and opens or closes the selection action mode. It
 * also shows or hides the header and footer according to searchMode. The main activity's search
 * handler drives search mode, which hides the search row and the floating button.
 */
package com.ralvera.android.ui.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.activity.ChatActivity;
import com.ralvera.android.ui.activity.ComposeActivity;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.ui.adapter.MessagesAdapter;
import com.ralvera.android.ui.fragment.base.Filterable;
import com.ralvera.android.ui.fragment.base.SyncableListViewFragment;
import com.ralvera.android.ui.util.view.EmptyFilterView;
import com.ralvera.android.ui.widget.EmptyMessagesView;
import com.ralvera.android.ui.widget.EmptySearchView;
import com.ralvera.android.ui.widget.InviteItemView;
import com.ralvera.android.ui.widget.SearchListItemView;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.search.AbstractSearchHandler;
import com.ralvera.android.utils.search.SearchHandler;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.client.WiperClient;
import com.ralvera.client.contact.Contact;
import com.ralvera.client.contact.Contacts;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TAccount;
import com.ralvera.AccountId;
import com.ralvera.Either;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment
public class MessagesFragment extends SyncableListViewFragment<ListView> implements Filterable, AbstractSearchHandler.Callback {

    private static final Logger log = LoggerFactory.getLogger(MessagesFragment.class);

    private static final SearchType SEARCH_TYPE = SearchType.MESSAGES;


    // ViewByID

    @ViewById protected View fab;

    @ViewById protected EmptyFilterView emptyFilterView;
    @ViewById protected EmptyMessagesView emptyView;


    // Fields
    private MessagesAdapter messagesAdapter;

    private SearchListItemView searchItem;
    private EmptySearchView emptySearchView;
    private InviteItemView inviteItemView;

    /**
     * Registered as the adapter's observer in coreInitialize, and acts as the callback for the
     * action mode.
     */
    private final SelectionHandler selectionHandler = new SelectionHandler();
    private Contacts contacts;

    /**
     * Set while a search runs, so onChanged keeps the header and footer hidden.
     */
    private boolean searchMode;


    private class SelectionHandler extends DataSetObserver implements android.view.ActionMode.Callback {

        /**
         * The action mode that is currently open, if any; present exactly while selection mode is
         * active.
         */
        private Optional<ActionMode> actionMode = Optional.absent();

        public boolean isActive() {
            return this.actionMode.isPresent();
        }

        @Override public void onChanged() {
            // contacts is set in coreInitialize before this observer is registered, so it is
            // available here.
            redrawSyncState(contacts.getSyncState());

            // The first selected item opens the action mode, and clearing the last one closes it
            // again.
            final boolean hasSelection = messagesAdapter.getSelectedCount() > 0;
            if (hasSelection && !this.actionMode.isPresent()) {
                this.actionMode = Optional.of(getActivity().startActionMode(this));
            } else if (!hasSelection && this.actionMode.isPresent()) {
                this.actionMode.get().finish();
                this.actionMode = Optional.absent();
            }

            // Header and footer show only for a non-empty list outside search. For example, an
            // empty list hides both even when no search is running.
            boolean showInviteAndDivider = !messagesAdapter.isEmpty() && !searchMode;
            searchItem.setVisible(showInviteAndDivider);
            inviteItemView.setVisible(showInviteAndDivider);

            super.onChanged();
        }

        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            track(MixPanel.Event.MESSAGES_TAB_EDIT_MODE_ACTIVATED);

            mode.setTitle(R.string.select_conversations);
            mode.getMenuInflater().inflate(R.menu.fragment_messages_actionmode, menu);
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returns false because the menu never needs updating after it is created.
            return false;
        }

        @Override public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean processed = true;
            switch(menuItem.getItemId()) {
                case R.id.menu_dismiss:
                    removeAllSelectedItems();
                    break;

                case R.id.menu_select_all:
                    messagesAdapter.selectAllItems();
                    break;

                default:
                    processed = false;
                    break;
            }
            return processed;
        }

        @Override public void onDestroyActionMode(ActionMode actionMode) {
            this.actionMode = Optional.absent();
            // Closing the action mode by any route, including the back key, drops the whole
            // selection.
            messagesAdapter.clearSelection();
        }

        private void removeAllSelectedItems() {
            for(Either<AccountId, String> contactID : messagesAdapter.getSelectedItems()) {
                messagesAdapter.deleteContact(contactID);
            }
        }
    }


    public MessagesFragment() {
        // The layout id must be set before the base class inflates the view.
        setLayoutID(R.layout.fragment_messages);
    }

    public static MessagesFragment build() {
        return MessagesFragment_.builder().build();
    }


    // Interface
    //

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create before injection
        this.emptySearchView = new EmptySearchView(getActivity());
        // Called in onCreate and again in onResume, since the client may not be ready yet; the
        // null check on the adapter keeps it created and registered only once per view.
        coreInitialize();
    }

    @AfterViews protected void initialize() {
        final ListView listView = getListView();

        // Both rows start hidden, and onChanged decides their visibility once data arrives.
        this.searchItem = SearchListItemView.createInvisible(getActivity(), SEARCH_TYPE);
        this.inviteItemView = InviteItemView.createInvisible(getActivity(), InviteItemView.Mode.MESSAGES);


        // When the adapter already exists from onCreate, this attaches it now that the views are
        // ready. Otherwise coreInitialize attaches it later.
        setupCoreAdapter();

        emptySearchView.setListView(listView);
        emptySearchView.setEmptyContentView(emptyView);
        emptySearchView.setEmptyFilterView(emptyFilterView);
    }

    /**
     * Setups core adapter. Call when it's safe to work with an active MessagesAdapter:
     * 1. the fragment is in created state;
     * 2. the list view and empty views are initialized.
     */
    protected void setupCoreAdapter() {
        final ListView listView = getListView();
        if (this.messagesAdapter != null) {
            if(this.emptySearchView != null) {
                this.emptySearchView.setAdapter(this.messagesAdapter);
            }
            if (listView != null) {
                // The header and footer are added before setAdapter, as older Android list views
                // require.
                listView.addHeaderView(this.searchItem);
                listView.addFooterView(this.inviteItemView);
                listView.setAdapter(this.messagesAdapter);
            }
        }

        // Bind sync state to contacts
        if (this.contacts != null) {
            setSyncableEntity(this.contacts);
        }
    }

    /**
     * Init core data for fragment:
     * contacts and the list adapter
     */
    protected void coreInitialize() {
        // The client may still be null early on, in which case nothing is set up until a later
        // call.
        final WiperClient client = WiperApplication.getInstance().getWiperClient();
        log.debug("On core data initialize ralvera client instance was {}", client);

        if (client != null) {
            this.contacts = client.getContacts();

            // Adapter init
            if (this.messagesAdapter == null) {
                // The adapter is built only once per view. onDestroyView resets the field, so the
                // next view gets a fresh adapter.
                this.messagesAdapter = new MessagesAdapter(WiperApplication.getInstance().getLocalContacts());
                this.messagesAdapter.registerDataSetObserver(this.selectionHandler);

                setupCoreAdapter();
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        coreInitialize();
        if (this.messagesAdapter != null) {
            // Forces a redraw on return to the screen, which also updates the action mode and the
            // extra rows through onChanged.
            messagesAdapter.notifyDataSetChanged();
        }

        SearchHandler handler = MainActivity.getInstance().get().getSearchHandler();
        // Stops any search left running when the fragment comes back.
        handler.stopSearch();
    }

    @Override protected boolean isProgressVisible(SyncState syncState) {
        final MessagesAdapter adapter = getAdapter();
        // The progress indicator shows only for an existing, empty adapter, and only when the base
        // class's sync state calls for it.
        return adapter != null && adapter.getCount() == 0 && super.isProgressVisible(syncState);
    }

    @Override protected void redrawSyncState(SyncState newSyncState) {
        super.redrawSyncState(newSyncState);

        // The empty view is shown only while progress is visible and the adapter holds no items.
        boolean showEmptyView = isProgressVisible(newSyncState) && this.messagesAdapter.isEmpty();
        if(this.emptySearchView != null) {
            this.emptySearchView.update(showEmptyView);
        }
    }

    @Override public void onDestroyView() {
        if(this.messagesAdapter != null) {
            // Ends a selection mode first, as its callbacks use the adapter. Releases the adapter's
            // resources together with the list view; the field is cleared so coreInitialize
            // builds a new one for the next view.
            for (ActionMode mode : this.selectionHandler.actionMode.asSet()) {
                mode.finish();
            }
            this.messagesAdapter.destroy();
            this.messagesAdapter = null;
        }

        super.onDestroyView();
    }


    // Events
    //

    @ItemClick protected void listItemClicked(int position) {
        ListView listView = getListView();
        // Header and footer counts turn a list position into an adapter index, so position minus
        // headersCount gives the row.
        int headersCount = listView.getHeaderViewsCount();
        int footersCount = listView.getFooterViewsCount();

        // In selection mode every tap on a row toggles it, and the offset removes the header, e.g.
        // position 1 with one header toggles item 0.
        if (this.selectionHandler.isActive()) {
            if (position >= headersCount && position < messagesAdapter.getCount() + headersCount) {
                this.messagesAdapter.toggleSelection(position - headersCount);
            }
        } else if (position >= headersCount && position < messagesAdapter.getCount() + footersCount) {
            Contact contact = messagesAdapter.getItem(position - headersCount);

            // Taps on fake accounts are tracked separately before the chat opens.
            if(contact.getType() == TAccount.Type.fake) {
                track(MixPanel.Event.TAPPED_NON_WIPER_USER(MixPanel.Event.TapedSource.CHATS));
            }

            ChatActivity.actionStart(this.getActivity(), contact.getID());
        } else if (position < headersCount) {
            MainActivity activity = MainActivity.getInstance().get();
            SearchHandler handler = activity.getSearchHandler();
            handler.setCallback(this);
            handler.startSearch(SEARCH_TYPE);
        } else {
            // Any remaining position is the footer, which opens the invite dialog.
            InviteDialogFragment.show(getActivity(), MixPanel.Event.InvitationSource.INVITE_FRIENDS_MESSAGES);
        }
    }

    @ItemLongClick protected void listItemLongClicked(int position) {
        ListView listView = getListView();
        int headersCount = listView.getHeaderViewsCount();
        int footersCount = listView.getFooterViewsCount();

        if (position >= headersCount && position <= messagesAdapter.getCount() + headersCount - footersCount) {
            // A long press toggles the row. onChanged then opens the action mode for the first
            // selection.
            this.messagesAdapter.toggleSelection(position - headersCount);
        }
    }

    @Click protected void onFABClick() {
        ComposeActivity.show(getActivity());
    }


    // Filterable
    //

    @Override public MessagesAdapter getAdapter() {
        return this.messagesAdapter;
    }

    @Override public void onSearchStart() {
        // searchMode is set before hiding, so redraws during the search keep the header hidden.
        searchMode = true;

        searchItem.hide();
        Android.setViewVisible(fab, false);
    }

    @Override public void onSearchFinish() {
        searchItem.show();
        Android.setViewVisible(fab, true);

        // searchMode is cleared only after the row and button are shown again.
        searchMode = false;
    }
}
