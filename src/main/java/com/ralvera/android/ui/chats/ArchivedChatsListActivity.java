package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.ChatItemContextMenu;
import com.ralvera.ChatsAdapter;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.Observable;
import com.ralvera.ObservableListAdapter;
import com.ralvera.WiperClient;
import com.ralvera.android.R;

/**
 * The chats the user archived (the chats list's "archived" footer); a tap opens the chat, a long
 * press shows the chat's menu. Closes itself once none are left.
 */
@SuppressLint("Registered")
public class ArchivedChatsListActivity extends AbstractChatsListActivity {
    static final Function<ContactArchive, ImmutableList<? extends Contact>> ARCHIVED_CONTACTS = new Function<ContactArchive, ImmutableList<? extends Contact>>() {
        @Override
        public ImmutableList<? extends Contact> apply(ContactArchive archive) {
            return archive.getArchived();
        }
    };

    private final ChatItemContextMenu contextMenuDelegate = ChatItemContextMenu.create(this);

    @Override
    protected final ObservableListAdapter createAdapter(WiperClient session) {
        return new ChatsAdapter(session.contactArchive, ARCHIVED_CONTACTS);
    }

    @Override
    protected final void setupViews(AbstractChatsListActivity.ViewHolder ui) {
        super.setupViews(ui);
        contextMenuDelegate.bind(ui.listView, (ChatsAdapter) ui.adapter);
    }

    @Override
    protected final Observable getObservable(WiperClient session) {
        return session.contactArchive;
    }

    @Override
    protected final void onDataChanged(Observable object) {
        if (((ContactArchive) object).isEmpty())
            finish();
    }

    @Override
    protected final void onItemClick(Object item) {
        if (item instanceof Contact) {
            navigator.navigateToChatWithFlag(((Contact) item).getAccount(), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.archived_chats);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return contextMenuDelegate.handleMenuItem(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuDelegate.populateContextMenu(menu, v, menuInfo);
    }
}
