/*
 * Feeds a sticky-header contact list from the address book, choosing which contacts appear by view
 * type, narrowing them by a case-insensitive name filter, and in the two invite modes pairing each
 * row with one email or phone number to invite. All row data sits in three lists rebuilt together
 * by resetItems, which runs at construction, on a view-type change, when a filter result is
 * published, and through the application executor on address book updates; it ends by notifying
 * the list. Row reads use the filtered list while a filter is set and the full list otherwise, and
 * section headers group rows by the first letter of the contact name.
 */
package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.ui.adapter.base.FilterableAdapter;
import com.ralvera.android.ui.adapter.base.SelectableDataViewAdapter;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.ui.widget.AbstractAddressBookView;
import com.ralvera.android.ui.util.view.CategoryHeaderView;
import com.ralvera.android.utils.SearchSuggestions;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.FlakeId;
import com.ralvera.GeneralUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AddressBookAdapter extends SelectableDataViewAdapter<AddressBookItem, AddressBook, Long>
        implements FilterableAdapter, StickyListHeadersAdapter {

    private static final Logger log = LoggerFactory.getLogger(AddressBookAdapter.class);

    /**
     * Same object as the data view given to the superclass, kept with its concrete type for the
     * item queries in resetItems.
     */
    private final AndroidAddressBook addressBook;
    /**
     * Rows for the current view type before filtering; in invite modes a contact appears once per
     * identifier still to invite.
     */
    private List<AddressBookItem> items;
    /**
     * Null when no filter text is set, which is how getCount and getItem choose between this list
     * and items.
     */
    private List<AddressBookItem> filteredItems;
    /**
     * In invite modes, the identifier for each row at the same index as that row in whichever list
     * is in use; empty otherwise.
     */
    private List<String> inviteContacts;

    /**
     * Absent until a filter result is published; a published null constraint also makes it absent.
     */
    private Optional<CharSequence> currentFilter = Optional.absent();
    private final Filter filter = new Filter();

    private ContactsFragment.ViewType viewType;

    /**
     * viewType must not be null, since resetItems switches on it and a switch on a null enum
     * throws NullPointerException.
     */
    public AddressBookAdapter(AndroidAddressBook dataView, ContactsFragment.ViewType viewType) {
        super(dataView);
        this.addressBook = dataView;
        this.viewType = viewType;
        resetItems();
    }

    public void setViewType(ContactsFragment.ViewType viewType) {
        // Lists are rebuilt only when the type really changes, so a repeat call costs no rebuild
        // or notify.
        if (this.viewType != viewType) {
            this.viewType = viewType;
            resetItems();
        }
    }

    @Override
    public int getCount() {
        return (filteredItems == null ? items.size() : filteredItems.size());
    }

    @Override
    public int getUnfilteredCount() {
        return getAllItemsCount();
    }

    @Override
    public boolean isSuggestionMode() {
        return false;
    }

    @Override
    public SearchSuggestions getSuggestionTask() {
        return SearchSuggestions.stub;
    }

    public int getRegisteredUsersCount() {
        return addressBook.getRegisteredItems().size();
    }

    public int getAllItemsCount() {
        return addressBook.size();
    }

    @Override
    public AddressBookItem getItem(int position) {
        return filteredItems == null ? items.get(position) : filteredItems.get(position);
    }

    /**
     * Outside the invite modes there is no identifier list to read, so the empty string is
     * returned.
     */
    public String getInviteContact(int position) {
        return isInviteMode() ? inviteContacts.get(position) : "";
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row only while the row order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Reuses a recycled row view when the list supplies one; only a missing view is
            // created, for the current view type.
            convertView = createView(parent);
        }

        bindView(convertView, position);

        return convertView;
    }

    protected View createView(ViewGroup parent) {
        return AbstractAddressBookView.create(parent.getContext(), viewType);
    }

    protected void bindView(View view, int position) {
        AbstractAddressBookView addressBookView = (AbstractAddressBookView) view;

        AddressBookItem item = getItem(position);
        addressBookView.bind(item,
                (isInviteMode() ? getInviteContact(position) : ""),
                isItemSelectedAt(position));
        // The avatar is set apart from bind, from the item's avatar id, which may be absent.
        addressBookView.setWiperAvatar(getAvatarID(item));
    }

    private static Optional<FlakeId> getAvatarID(AddressBookItem item) {
        return item.getAvatarID();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = createHeaderView(position, parent);
        }

        bindHeaderView(convertView, position, parent);

        return convertView;
    }

    protected View createHeaderView(int position, ViewGroup parent) {
        return CategoryHeaderView.create(parent.getContext());
    }

    protected void bindHeaderView(View view, int position, ViewGroup parent) {
        CategoryHeaderView categoryHeaderView = (CategoryHeaderView) view;

        // Shows the first character of the name upper-cased in the default locale, e.g. "anna"
        // gives "A".
        categoryHeaderView.setText(getItem(position).getName().substring(0, 1).toUpperCase(Locale.getDefault()));
    }

    @Override
    public long getHeaderId(int position) {
        String name = getItem(position).getName();
        // The char code of the lower-cased first letter groups the rows, so "Anna" and "alex"
        // share id 97 and one header.
        return StringUtils.lowerCase(name).charAt(0); // Header per first letter
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class Filter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Nothing is filtered off the UI thread; a placeholder result is returned and the real
            // filtering happens when publishResults calls resetItems.
            FilterResults results = new FilterResults();
            results.values = GeneralUtils.nullVoid;
            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            currentFilter = Optional.fromNullable(constraint);
            resetItems();
        }
    }

    @Override
    public void handleUpdate(final AddressBook updatedObject) {
        // The address book notifies on the thread that updated it, often a background one, so the
        // lists are rebuilt and super's update run on the GUI executor, where the list view reads
        // them; the lists are rebuilt before super's update so listeners see the new data.
        WiperApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                resetItems();
                AddressBookAdapter.super.handleUpdate(updatedObject);
            }
        });
    }

    private void resetItems() {
        List<AddressBookItem> inviteItems = Collections.emptyList();
        // Any type not listed falls to default, which leaves items as they were.
        switch (viewType) {
            case DEFAULT:
                items = addressBook.getItems();
                break;
            case WIPER_ONLY:
            case SHARE_MUSIC:
                items = addressBook.getRegisteredItems();
                break;
            case INVITE_EMAIL:
                // Copied once so the rows and the invite identifiers below are built from the same
                // snapshot of contacts.
                inviteItems = ImmutableList.copyOf(addressBook.getEmailItems());
                items = buildInviteContactsList(inviteItems, viewType);
                break;
            case INVITE_SMS:
                inviteItems = ImmutableList.copyOf(addressBook.getPhoneItems());
                items = buildInviteContactsList(inviteItems, viewType);
                break;
            default:
                break;
        }

        CharSequence filterStr = currentFilter.orNull();
        // A null or empty constraint turns filtering off, so getCount and getItem fall back to the
        // full list.
        if (StringUtils.isNotEmpty(filterStr)) {
            filteredItems = filterItems(items, filterStr);
        } else {
            filteredItems = null;
        }

        if (isInviteMode()) {
            // Under a filter only the matching contacts give identifiers, so they line up with the
            // filtered rows.
            inviteContacts = buildInviteList(filteredItems == null ? inviteItems : filterItems(inviteItems, filterStr), viewType);
        } else {
            inviteContacts = Collections.emptyList();
        }

        notifyDataSetChanged();
    }

    /**
     * Adds the contact once for each identifier for which isWiperUser is false, e.g. a contact
     * with phones A and B where only B gives true yields one row, and with neither yields two.
     */
    private static List<AddressBookItem> buildInviteContactsList(List<AddressBookItem> list, ContactsFragment.ViewType viewType) {
        final ImmutableList.Builder<AddressBookItem> itemBuilder = ImmutableList.builder();
        for (AddressBookItem item : list) {
            for (String id : identifiers(item, viewType)) {
                if (!item.isWiperUser(id)) {
                    itemBuilder.add(item);
                }
            }
        }
        return itemBuilder.build();
    }

    /**
     * Walks the same items and identifiers in the same order as buildInviteContactsList but adds
     * the identifier itself, so entry k here belongs to row k there.
     */
    private static List<String> buildInviteList(List<AddressBookItem> items, ContactsFragment.ViewType viewType) {
        // The capacity is only a starting size; the list grows past it as needed.
        List<String> result = Lists.newArrayListWithCapacity(items.size() / 2);
        for (AddressBookItem item : items) {
            for (String id : identifiers(item, viewType)) {
                if (!item.isWiperUser(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    private static Set<String> identifiers(AddressBookItem item, ContactsFragment.ViewType viewType) {
        // INVITE_EMAIL reads emails; any other type, INVITE_SMS included, reads phone numbers.
        return viewType == ContactsFragment.ViewType.INVITE_EMAIL ? item.getEmails() : item.getPhones();
    }

    private boolean isInviteMode() {
        return ContactsFragment.ViewType.INVITE_EMAIL == viewType || ContactsFragment.ViewType.INVITE_SMS == viewType;
    }

    @Override
    protected Long getItemID(int position) {
        // Positions are non-negative, so any valid position gives a Long; null comes only for a
        // negative id.
        long itemId = getItemId(position);
        return itemId >= 0 ? itemId : null;
    }

    @Override
    protected boolean hasItemByID(Long itemID) {
        // Always reports that no item has the given id.
        return false;
    }

    /**
     * Case-insensitive substring match on the name; builds a new list and leaves the given one
     * untouched.
     */
    private ImmutableList<AddressBookItem> filterItems(List<AddressBookItem> addressBookItems, CharSequence constraint) {
        ImmutableList.Builder<AddressBookItem> listBuilder = new ImmutableList.Builder<AddressBookItem>();
        for (AddressBookItem item : addressBookItems) {
            // E.g. the constraint "ann" matches both "Anna" and "Joanne".
            if (StringUtils.containsIgnoreCase(item.getName(), constraint)) {
                listBuilder.add(item);
            }
        }
        return listBuilder.build();
    }

    @Override
    public Optional<CharSequence> getCurrentFilter() {
        return currentFilter;
    }
}
