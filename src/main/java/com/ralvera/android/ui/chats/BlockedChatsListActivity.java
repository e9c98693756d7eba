package com.ralvera.android.ui.chats;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.Contact;
import com.ralvera.ContactArchive;
import com.ralvera.Observable;
import com.ralvera.ObservableListAdapter;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;

/**
 * The contacts the user blocked (settings, blocked users); a tap opens the profile, where the
 * contact can be unblocked.
 */
@SuppressLint("Registered")
public class BlockedChatsListActivity extends AbstractChatsListActivity {
    static final Function<ContactArchive, ImmutableList<? extends Contact>> BLOCKED_CONTACTS = new Function<ContactArchive, ImmutableList<? extends Contact>>() {
        @Override
        public ImmutableList<? extends Contact> apply(ContactArchive archive) {
            return ImmutableList.copyOf(Iterables.filter(archive.accounts, Contact.isBlockedFilter));
        }
    };

    @Override
    protected final ObservableListAdapter createAdapter(WiperClient session) {
        return new ContactRowsAdapter(session.contactArchive, BLOCKED_CONTACTS);
    }

    @Override
    protected final Observable getObservable(WiperClient session) {
        return session.contactArchive;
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
}
