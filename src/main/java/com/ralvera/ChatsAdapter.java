package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.groups.view.ContactView;

import org.apache.commons.lang3.StringUtils;

/**
 * The chats of the chats tab: the unarchived contacts of the contact archive, filtered by the
 * typed search text on the contact's name (getName, not getBitcoinAddress).
 */
public class ChatsAdapter extends FilterableObservableAdapter<Contact, ContactArchive> {

    public ChatsAdapter(ContactArchive chats) {
        this(chats, ContactsPresenter.CONTACTS_FUNCTION);
    }

    /** The chats the function picks from the archive (the archived chats screen's). */
    public ChatsAdapter(ContactArchive chats, Function<ContactArchive, ImmutableList<? extends Contact>> rows) {
        super(chats, rows);
    }

    public static ChatsAdapter create(ContactArchive chats) {
        return new ChatsAdapter(chats);
    }

    @Override
    public boolean matchesFilter(Contact contact, CharSequence text) {
        return StringUtils.containsIgnoreCase(contact.getName(), text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    /**
     * The row of the chat at the position; a convertView of another class is not reused.
     */
    public final View createItemView(int position, View convertView, ViewGroup parent) {
        final ContactView cell = convertView instanceof ContactView ? (ContactView) convertView : ContactView.create(parent.getContext());
        final Contact contact = getItem(position);
        cell.nameView.setText(Strings.nullToEmpty(contact.getName()));
        cell.bindNameAndImage(Strings.nullToEmpty(contact.getName()), Optional.fromNullable(contact.getAvatarId()));
        return cell;
    }

    /** Stops following the archive. */
    public final void release() {
        clear();
    }
}
