package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.Observable;
import com.ralvera.ObservableListAdapter;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.groups.view.ContactView;

/**
 * The contacts the user blocked (settings, blocked users); a tap opens the profile, where the
 * contact can be unblocked.
 */
@SuppressLint("Registered")
public class BlockedChatsListActivity extends AbstractChatsListActivity {
    static final Function<ContactArchive, ImmutableList<? extends Contact>> BLOCKED_CONTACTS = new Function<ContactArchive, ImmutableList<? extends Contact>>() {
        @Override
        public ImmutableList<? extends Contact> apply(ContactArchive archive) {
            return ImmutableList.copyOf(Iterables.filter(archive.accounts, Contact.isGroupFilter));
        }
    };

    @Override
    protected final ObservableListAdapter createAdapter(WiperClient session) {
        return new BlockedContactsAdapter(session.mediaSync);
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
            ProfileActivity.startWithId(this, ((Contact) item).getAccount().toLong());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.blocked_users_title);
    }

    static final class BlockedContactsAdapter extends ObservableListAdapter<Contact, ContactArchive> {
        BlockedContactsAdapter(ContactArchive contacts) {
            super(contacts, BLOCKED_CONTACTS);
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
