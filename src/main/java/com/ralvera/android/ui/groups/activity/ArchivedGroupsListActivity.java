/*
 * Lists archived group chats from the session's room archive, with a per-item context menu handled
 * by GroupChatContextMenu. Choosing a room opens its chat and closes this screen. The screen also
 * closes itself once the archive reports it is empty, so it is never left showing an empty list.
 */
package com.ralvera.android.ui.groups.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.ralvera.GroupChatContextMenu;
import com.ralvera.GroupsListAdapter;
import com.ralvera.ObservableListAdapter;
import com.ralvera.Observable;
import com.ralvera.RoomArchive;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.ui.chats.AbstractChatsListActivity;

public class ArchivedGroupsListActivity extends AbstractChatsListActivity {

    /**
     * Built during field initialization with this activity, so the delegate exists before onCreate
     * runs.
     */
    private final GroupChatContextMenu contextMenuDelegate = GroupChatContextMenu.create(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.archived_groups);
    }

    @Override
    protected final ObservableListAdapter createAdapter(WiperClient session) {
        return GroupsListAdapter.createForArchived(session.roomArchive, session);
    }

    @Override
    protected final void setupViews(AbstractChatsListActivity.ViewHolder ui) {
        super.setupViews(ui);
        // The cast relies on ui.adapter being the GroupsListAdapter that createAdapter returned.
        contextMenuDelegate.bindList(ui.listView, (GroupsListAdapter) ui.adapter);
        ui.listView.setDivider(getResources().getDrawable(R.drawable.view_messages_fragment_divider));
    }

    @Override
    protected final void onDataChanged(Observable object) {
        // The cast holds because getObservable supplies session.roomArchive. Once the last
        // archived group is gone there is nothing to show, so the screen finishes.
        if (((RoomArchive) object).isEmpty())
            finish();
    }

    @Override
    protected final Observable getObservable(WiperClient session) {
        return session.roomArchive;
    }

    @Override
    protected final void onItemClick(Object item) {
        // Items that are not a RoomChat are ignored. A room click leaves the archive screen after
        // navigating.
        if (item instanceof RoomChat) {
            RoomChat room = (RoomChat) item;
            navigator.openGroupChat(room.getID());
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return contextMenuDelegate.onMenuItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuDelegate.populateContextMenu(menu, v, menuInfo);
    }

}
