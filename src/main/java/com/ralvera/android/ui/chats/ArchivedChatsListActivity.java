package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.Observable;
import com.ralvera.ObservableListAdapter;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.ui.groups.view.ContactView;

/**
 * The chats the user archived (the chats list's "archived" footer); a tap opens the chat.
 */
@SuppressLint("Registered")
public class ArchivedChatsListActivity extends AbstractChatsListActivity {
    static final Function<ContactArchive, ImmutableList<? extends Contact>> ARCHIVED_CONTACTS = new Function<ContactArchive, ImmutableList<? extends Contact>>() {
        @Override
        public ImmutableList<? extends Contact> apply(ContactArchive archive) {
            ImmutableList.Builder<Contact> archived = ImmutableList.builder();
            for (int i = 0; i < archive.accounts.getItemCount(); i++) {
                Contact contact = archive.accounts.getItem(i);
                if (archive.isContactArchived(contact)) {
                    archived.add(contact);
                }
            }
            return archived.build();
        }
    };

    @Override
    protected final ObservableListAdapter createAdapter(WiperClient session) {
        return new ArchivedChatsAdapter(session.mediaSync);
    }

    @Override
    protected final Observable getObservable(WiperClient session) {
        return session.mediaSync;
    }

    @Override
    protected final void onDataChanged(Observable object) {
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

    static final class ArchivedChatsAdapter extends ObservableListAdapter<Contact, ContactArchive> {
        ArchivedChatsAdapter(ContactArchive contacts) {
            super(contacts, ARCHIVED_CONTACTS);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ContactView cell = convertView instanceof ContactView ? (ContactView) convertView : ContactView.create(parent.getContext());
            final Contact contact = getItem(position);
            cell.nameView.setText(Strings.nullToEmpty(contact.getStatusText()));
            cell.bindNameAndImage(Strings.nullToEmpty(contact.getStatusText()), Optional.fromNullable(contact.getChatId()));
            return cell;
        }
    }
}
