/*
 * Keeps the list of social contacts built from the Facebook items of an Android address book and
 * rebuilds it whenever the observed address book reports an update. Each FacebookItem becomes a
 * SocialContactProxy sharing the chats, account storage, contacts source and chat factory.
 * Observers of this view are notified after each rebuild. Contacts can be looked up by social ID,
 * and a filtered copy leaves out the social IDs added with addToFilter.
 */
package com.ralvera.android.app.social.contacts;

import com.ralvera.Either;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.AndroidAddressBook;
import com.ralvera.android.app.addressbook.FacebookItem;
import com.ralvera.android.app.addressbook.impl.FacebookContactsSource;
import com.ralvera.android.app.social.chats.SocialChatsFactory;
import com.ralvera.client.AbstractDataView;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.contact.Contact;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class SocialContacts extends AbstractDataView<Contact, SocialContacts> implements Observer<AddressBook>,
        Iterable<Contact> {

    /**
     * Taken from the Android address book on each rebuild, before the items are transformed, so
     * new proxies receive the current source; it stays null if the address book is never an
     * AndroidAddressBook.
     */
    private FacebookContactsSource facebookContactsSource;
    private final ObservableSupport<SocialContacts> observableSupport = new ObservableSupport<SocialContacts>(this);
    private final FacebookItemToContactTransformer facebookItemToContact = new FacebookItemToContactTransformer();
    /**
     * Replaced whole on each rebuild; copy-on-write gives each iterator a snapshot unaffected by
     * later changes.
     */
    private List<Contact> socialContactList = Lists.newCopyOnWriteArrayList();
    /**
     * Social IDs to leave out of the filtered list; this class only adds to it.
     */
    private final Set<String> filter = Sets.newCopyOnWriteArraySet();
    private final SocialFilter socialFilter = new SocialFilter();

    private final Chats chats;
    private final AccountStorage accountStorage;
    private final SocialChatsFactory socialChatsFactory;

    public SocialContacts(AddressBook addressBook, AccountStorage accountStorage,
                          Chats chats, SocialChatsFactory socialChatsFactory) {
        this.chats = Validate.notNull(chats);
        this.accountStorage = Validate.notNull(accountStorage);
        this.socialChatsFactory = Validate.notNull(socialChatsFactory);

        // The list is built before subscribing, so the notify in the first build reaches no
        // observers yet.
        updateFacebookContacts(addressBook);
        addressBook.addObserver(this);
    }

    private void updateFacebookContacts(AddressBook addressBook) {
        // Any other kind of address book leaves the list and the source unchanged and sends no
        // notification.
        if (addressBook instanceof AndroidAddressBook) {
            AndroidAddressBook androidAddressBook = (AndroidAddressBook) addressBook;
            this.facebookContactsSource = androidAddressBook.getFacebookContactsSource();
            List<AddressBookItem> facebookFriendsList = ((AndroidAddressBook) addressBook).getFacebookItems();
            // The transformed list is copied once, so each SocialContactProxy is built once and
            // keeps an account set on it across later reads. Items that are
            // not FacebookItem map to null.
            this.socialContactList = Lists.newCopyOnWriteArrayList(
                    Lists.transform(facebookFriendsList, this.facebookItemToContact));
            // Observers hear of the new list only after it has been assigned.
            notifyObservers();
        }
    }

    @Override
    public int size() {
        return socialContactList.size();
    }

    @Override
    public Contact get(int index) {
        // Entries for items that were not a FacebookItem are null.
        return socialContactList.get(index);
    }

    /**
     * Matches on the right-hand social ID only, so a left AccountId input always returns null.
     * Contacts whose proxy already holds an account report a left ID and no longer match; the
     * first match in list order wins.
     */
    public Contact get(Either<AccountId, String> contactID) {
        if (contactID.right.isPresent()) {
            for (Contact contact : socialContactList) {
                if (contact.getID().right.isPresent() && StringUtils.equals(contact.getID().right.get(), contactID.right.get())) {
                    return contact;
                }
            }
        }
        return null;
    }

    public void addToFilter(String id) {
        this.filter.add(id);
    }

    public List<Contact> getFilteredSocialContactsList() {
        // Returns a new list that leaves out each contact whose social ID is in the filter; later
        // changes to the filter do not affect a copy already returned.
        return Lists.newArrayList(Iterables.filter(this.socialContactList, this.socialFilter));
    }

    @Override
    public Iterator<Contact> iterator() {
        return socialContactList.iterator();
    }

    @Override
    public void handleUpdate(AddressBook updatedObject) {
        updateFacebookContacts(updatedObject);
    }

    @Override
    public void addObserver(Observer<? super SocialContacts> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super SocialContacts> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    private class FacebookItemToContactTransformer implements Function<AddressBookItem, Contact> {

        @Override
        public Contact apply(AddressBookItem input) {

            // Stays null for items that are not a FacebookItem, so the list keeps one entry per
            // address-book item.
            SocialContactProxy socialContact = null;
            if (input instanceof FacebookItem) {
                FacebookItem facebookItem = (FacebookItem) input;
                socialContact = new SocialContactProxy(chats, accountStorage, facebookContactsSource,
                        socialChatsFactory, facebookItem);
            }

            return socialContact;
        }
    }

    private class SocialFilter implements Predicate<Contact> {

        @Override
        public boolean apply(Contact input) {
            // A contact passes unless its social ID was added to the filter.
            return !filter.contains(input.getSocialID());
        }
    }
}
