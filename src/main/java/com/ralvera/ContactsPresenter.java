package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.groups.view.ContactView;
import com.ralvera.android.ui.util.view.CategoryHeaderView;
import com.ralvera.core.SyncState;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The contacts of a picker screen: what the list function makes of the contact archive, filtered
 * by the typed search text, under sticky letter headers, with the selected accounts.
 */
public class ContactsPresenter extends FilterableObservableAdapter<Contact, ContactArchive> implements StickyListHeadersAdapter {
    public static final Function<ContactArchive, ImmutableList<? extends Contact>> CONTACTS_FUNCTION = new Function<ContactArchive, ImmutableList<? extends Contact>>() {
        @Override
        public ImmutableList<? extends Contact> apply(ContactArchive archive) {
            return archive.unarchivedList();
        }
    };

    private final ContactArchive contacts;
    public final boolean selectionMode;
    public final ContactsSearch searchHandler = new ContactsSearch();
    public final SelectionSet<AccountId> selection = new SelectionSet<AccountId>() {
        @Override
        public AccountId idAt(int pos) {
            final Contact contact = getItem(pos);
            return contact == null ? null : contact.getAccount();
        }

        @Override
        public int getCount() {
            return ContactsPresenter.this.getCount();
        }

        @Override
        public void onSelectionChanged() {
            notifyDataSetChanged();
        }
    };

    public ContactsPresenter(ContactArchive contacts, Function<ContactArchive, ImmutableList<? extends Contact>> loader, boolean selectionMode) {
        super(contacts, loader);
        this.contacts = contacts;
        this.selectionMode = selectionMode;
    }

    public static ContactsPresenter create(ContactArchive contacts) {
        return new ContactsPresenter(contacts, CONTACTS_FUNCTION, false);
    }

    @Override
    public boolean matchesFilter(Contact contact, CharSequence text) {
        return StringUtils.containsIgnoreCase(contact.getName(), text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = getItem(position);
        final ContactView cell = contactRow(contact, convertView, parent);
        cell.setSelected(selection.isSelected(contact.getAccount()));
        return cell;
    }

    /** The contact's row, named as the chats list names it; convertView is reused when it is one. */
    public static ContactView contactRow(Contact contact, View convertView, ViewGroup parent) {
        final ContactView cell = convertView instanceof ContactView ? (ContactView) convertView : ContactView.create(parent.getContext());
        cell.nameView.setText(Strings.nullToEmpty(contact.getName()));
        cell.bindNameAndImage(Strings.nullToEmpty(contact.getName()), Optional.fromNullable(contact.getAvatarId()));
        return cell;
    }

    @Override
    public long getHeaderId(int position) {
        final String name = Strings.nullToEmpty(getItem(position).getName());
        return name.isEmpty() ? ' ' : Character.toUpperCase(name.charAt(0));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final CategoryHeaderView header = convertView == null ? CategoryHeaderView.create(parent.getContext()) : (CategoryHeaderView) convertView;
        header.setText(String.valueOf((char) getHeaderId(position)));
        return header;
    }

    public final void toggleSelection(int position) {
        selection.toggle(selection.idAt(position));
    }

    public final Set<AccountId> getSelectedIds() {
        return selection.getSelectedIds();
    }

    /** The listed contact of the account, null when none. */
    public final Contact getContact(AccountId account) {
        for (final Contact contact : getUnfilteredItems()) {
            if (account.equals(contact.getAccount())) {
                return contact;
            }
        }
        return null;
    }

    /** Stops following the archive. */
    public final void release() {
        clear();
    }

    /** The search of the list; its sync state is the contact archive's. */
    public final class ContactsSearch extends SearchHandler {
        public SyncState getSyncState() {
            return contacts.getState();
        }
    }
}
