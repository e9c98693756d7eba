/*
 * Shows local contacts as MessagesItemView rows, matching each contact to an address-book entry,
 * and keeps a set of selected contact IDs. Data arrives through the reactive base class as
 * immutable snapshots of LocalContacts and is filtered by name. The inner Selection helper keeps
 * the selection: it maps positions to IDs through this adapter and redraws the list on every
 * change, and the public selection methods only forward to it. Deleting a contact re-runs the
 * active filter so the shown list drops that contact.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.LocalContacts;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.adapter.base.ReactiveFilterableAdapter;
import com.ralvera.android.ui.adapter.base.selection.SelectableAdapter;
import com.ralvera.android.ui.adapter.base.selection.SelectionHelper;
import com.ralvera.android.ui.widget.MessagesItemView;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.client.contact.Contact;
import com.ralvera.AccountId;
import com.ralvera.Either;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MessagesAdapter extends ReactiveFilterableAdapter<Contact, LocalContacts> implements SelectableAdapter<Either<AccountId, String>> {
    /**
     * Taken once from the application instance when the adapter is created, then used for the
     * address-book lookup of every row.
     */
    private final AndroidAddressBook addressBook = WiperApplication.getInstance().getAddressBook();
    private final LocalContacts contacts;
    private final Selection selection = new Selection();

    public MessagesAdapter(LocalContacts contacts) {
        super(contacts);
        this.contacts = contacts;
        // Called only after contacts is assigned, and given the same LocalContacts that went to
        // the base constructor.
        handleUpdate(contacts);
    }

    /**
     * Null when getItem gives no contact for the position; Selection uses this to map positions to
     * IDs.
     */
    private Either<AccountId, String> getItemID(int i) {
        Contact contact = getItem(i);
        return contact == null ? null : contact.getID();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MessagesItemView itemView;

        // instanceof also rejects null, so a missing or foreign recycled view leads to a new
        // MessagesItemView.
        if (view instanceof MessagesItemView) {
            itemView = (MessagesItemView) view;
        } else {
            itemView = MessagesItemView.create(viewGroup.getContext());
        }

        Contact contact = getItem(i);

        // Looks up the address-book entry using email, phone and social ID together. The result is
        // optional, so a row can bind without a match.
        Optional<AddressBookItem> addressBookItem = addressBook.getItem(contact.getEmail(), contact.getPhone(), contact.getSocialID());
        itemView.bind(contact, addressBookItem, isItemSelectedAt(i));
        // A null avatar ID becomes Optional.absent.
        itemView.setWiperAvatar(Optional.fromNullable(contact.getAvatarID()));

        return itemView;
    }

    /**
     * If the lookup gives null, the other overload does nothing.
     */
    public void deleteContact(Either<AccountId, String> contactID) {
        Contact contact = contacts.get(contactID);
        deleteContact(contact);
    }

    public void deleteContact(Contact contact) {
        if (contact != null) {
            // Wipes the contact's whisper before the contact is removed from the local store.
            contact.getWhisper().wipe();
            contacts.delete(contact);
            final CharSequence currentFilter = getCurrentFilter().orNull();
            // Re-filters only for a non-blank query, so a filtered view stops showing the deleted
            // contact; for a blank or absent query nothing is re-filtered.
            if (StringUtils.isNotBlank(currentFilter)) {
                getFilter().filter(currentFilter);
            }
        }
    }

    @Override
    protected ImmutableList<? extends Contact> transformUpdateInBackground(LocalContacts updatedObject) {
        return ImmutableList.copyOf(updatedObject);
    }

    @Override
    public boolean isSuggestionMode() {
        return false;
    }

    @Override
    public SearchSuggestions getSuggestionTask() {
        return SearchSuggestions.stub;
    }

    @Override
    protected boolean isItemMatchesFilter(Contact item, CharSequence filter) {
        return StringUtils.containsIgnoreCase(item.getName(), filter);
    }

    /**
     * Selections are keyed by contact ID, the type this class gives to SelectableAdapter; each
     * method here forwards to the Selection helper.
     */
    @Override
    public void clearSelection() {
        selection.clearSelection();
    }

    @Override
    public Set<Either<AccountId, String>> existingSelection() {
        return selection.existingSelection();
    }

    @Override
    public int getSelectedCount() {
        return selection.getSelectedCount();
    }

    @Override
    public Set<Either<AccountId, String>> getSelectedItems() {
        return selection.getSelectedItems();
    }

    @Override
    public boolean isItemSelected(Either<AccountId, String> itemID) {
        return selection.isItemSelected(itemID);
    }

    @Override
    public boolean isItemSelectedAt(int position) {
        return selection.isItemSelectedAt(position);
    }

    @Override
    public boolean reindexSelection() {
        return selection.reindexSelection();
    }

    @Override
    public void replaceSelection(Collection<? extends Either<AccountId, String>> itemIDs) {
        selection.replaceSelection(itemIDs);
    }

    @Override
    public void selectAllItems() {
        selection.selectAllItems();
    }

    @Override
    public void setItemSelected(Either<AccountId, String> itemID, boolean selected) {
        selection.setItemSelected(itemID, selected);
    }

    @Override
    public void setItemSelectedAt(int position, boolean selected) {
        selection.setItemSelectedAt(position, selected);
    }

    @Override
    public boolean toggleSelection(int position) {
        return selection.toggleSelection(position);
    }

    @Override
    public boolean toggleSelection(Either<AccountId, String> itemID) {
        return selection.toggleSelection(itemID);
    }

    /**
     * Ties SelectionHelper to this adapter. Positions resolve through getItemID and getCount, and
     * each selection change calls notifyDataSetChanged so the rows redraw their check states.
     */
    private class Selection extends SelectionHelper<Either<AccountId, String>> {
        @Override
        protected Either<AccountId, String> getItemID(int position) {
            return MessagesAdapter.this.getItemID(position);
        }

        @Override
        protected int getCount() {
            return MessagesAdapter.this.getCount();
        }

        @Override
        protected boolean hasItemByID(Either<AccountId, String> itemID) {
            // A null ID is never found; any other ID gets a linear scan over positions 0 to
            // getCount() - 1.
            return itemID != null && lookupItemID(itemID);
        }

        private boolean lookupItemID(Either<AccountId, String> itemID) {
            for (int position = 0; position < getCount(); position++) {
                // Compares IDs by value, so an equal but different Either instance is also
                // found.
                if (itemID.equals(getItemID(position))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onSelectionChanged() {
            MessagesAdapter.this.notifyDataSetChanged();
        }
    }
}
