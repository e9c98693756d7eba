/*
 * Presents the stored contacts as an indexed, iterable, observable list of Contact views. Each
 * view joins a stored contact record with its full account. It reads presence, chats and
 * address-book names live from the other stores. Changes in contact storage, presence storage,
 * chats and, when present, the address book all feed one observable delegate, so observers of this
 * class hear about any of them. Adding, removing, auth handling and sync are passed on to the
 * contacts controller.
 */
package com.ralvera.client.contact;

import com.ralvera.Either;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.AbstractIterator;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.AbstractDataView;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.client.presence.InstancePresenceStorage;
import com.ralvera.core.SyncAdapter;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import java.util.Iterator;

import org.apache.commons.lang3.Validate;

public class Contacts extends AbstractDataView<Contact, Contacts> implements SyncAdapter, Iterable<Contact> {
    /**
     * Registered as an observer on each source store in the constructor; it also holds this
     * object's own observers.
     */
    private final ObservableDelegate<Contacts, Object> observableSupport = new ObservableDelegate<>(this);
    private final GetContactByID getContactByID = new GetContactByID();
    
    private final ContactsController contactsController;
    private final ContactStorage contactStorage;
    private final AccountStorage accountStorage;
    private final InstancePresenceStorage presenceStorage;
    private final Chats chats;
    private final Optional<AddressBook> addressBook;
    
    /**
     * Builds a function that looks a contact up by account ID, for use with transforms. It yields
     * null when the contact or its account is absent.
     */
    public static Function<Contacts, Contact> getContact(final AccountId id) {
        return new Function<Contacts, Contact>() {
            @Override
            public Contact apply(Contacts input) {
                return input.get(Either.<AccountId, String>ofLeft(id)); 
            }
        };
    }
    
    public Contacts(ContactsController contactsController, AccountStorage accountStorage, 
            InstancePresenceStorage presenceStorage, Chats chats, Optional<AddressBook> addressBook) {
        super();
        this.contactsController = Validate.notNull(contactsController);
        // The storage comes from the controller, so this view and the controller work on the same
        // contact list.
        this.contactStorage = Validate.notNull(contactsController.getContactStorage());
        this.accountStorage = Validate.notNull(accountStorage);
        this.presenceStorage = Validate.notNull(presenceStorage);
        this.chats = Validate.notNull(chats);
        this.addressBook = addressBook;
        
        this.contactStorage.addObserver(observableSupport);
        this.presenceStorage.addObserver(observableSupport);
        this.chats.addObserver(observableSupport);
        
        // The address book is optional; without it, names come only from the server account.
        if (addressBook.isPresent()) {
            addressBook.get().addObserver(observableSupport);
        }
    }
    
    @Override
    public Iterator<Contact> iterator() {
        // Reads size on every step, so a list that shrinks or grows during iteration ends early or
        // yields more. Entries whose account is missing come through as null.
        return new AbstractIterator<Contact>() {
            private int current;
            
            @Override
            protected Contact computeNext() {
                return current < size() ? get(current++) : endOfData();
            }
        };
    }
    
    /**
     * Returns the existing contact at once if it is already stored; otherwise it waits for the
     * controller's add and then looks the contact up again. That lookup gives null if the record
     * or account has not arrived when the add completes. A failed add fails the returned future.
     */
    public ListenableFuture<Contact> addToContacts(AccountId userAccountID) {
        Contact contact = get(Either.<AccountId, String>ofLeft(userAccountID));
        
        return contact == null ?
            Futures.transform(contactsController.addContact(userAccountID), getContactByID) :
            Futures.<Contact>immediateFuture(contact);
    }
    
    /**
     * Same flow as the AccountId overload, keyed by the account's own ID, with the full account
     * passed to the controller.
     */
    public ListenableFuture<Contact> addToContacts(TAccount userAccount) {
        AccountId contactID = userAccount.getID();
        Contact contact = get(Either.<AccountId, String>ofLeft(contactID));
        
        return contact == null ?
            Futures.transform(contactsController.addContact(userAccount), getContactByID) :
            Futures.<Contact>immediateFuture(contact);
    }
    
    /**
     * Counts stored contact records, including any whose account is not stored yet and for which
     * get returns null.
     */
    @Override
    public int size() {
        return contactStorage.size();
    }

    @Override
    public Contact get(int index) {
        // Null when the index has no record or when the record's account is missing.
        return getProxyOf(contactStorage.get(index));
    }
    
    /**
     * Only the AccountId side is looked up; an Either without it gives null.
     */
    public Contact get(Either<AccountId, String> contactID) {
        return contactID.left.isPresent() ?
            getProxyOf(contactStorage.get(contactID.left.get())) :
            null;
    }
    
    /**
     * Reads the ID straight from storage, so it works even when get(index) would return null for
     * lack of an account.
     */
    public AccountId getID(int index) {
        TContactEJ contactEJ = contactStorage.get(index);
        return contactEJ == null ? null : contactEJ.getID();
    }
    
    public boolean hasContact(AccountId contactID) {
        return contactStorage.get(contactID) != null;
    }
    
    /**
     * A proxy needs both the contact record and its full account; if either is missing, null is
     * returned.
     */
    private Contact getProxyOf(TContactEJ contactEJ) {
        ContactProxy proxy = null;
        
        if (contactEJ != null) {
            TAccountFull account = accountStorage.get(contactEJ.getID());
            
            if (account != null) {
                proxy = new ContactProxy(contactEJ, account);
            }
        }
        
        return proxy;
    }
    
    /**
     * Returns false when the contact has no AccountId or is not in storage. Otherwise it hands the
     * stored record to the controller for removal and returns true.
     */
    public boolean removeContact(Contact contact) {
        boolean removed;
        
        TContactEJ contactEJ = null;
        
        if (contact.getID().left.isPresent()) {
            contactEJ = this.contactStorage.get(contact.getID().left.get());
        }
        
        if (contactEJ == null) {
            removed = false;
        }
        else {
            this.contactsController.removeContact(contactEJ);
            removed = true;
        }
        
        return removed;
    }
    
    @Override
    public void addObserver(Observer<? super Contacts> observer) {
        this.observableSupport.addObserver(observer);
    }

    /**
     * Sync state and sync itself belong to the controller; this view only forwards them.
     */
    @Override
    public void addSyncStateListener(SyncState.Listener listener) {
        this.contactsController.addSyncStateListener(listener);
    }

    @Override
    public SyncState getSyncState() {
        return this.contactsController.getSyncState();
    }
    
    /**
     * Routes an outside update through the same delegate that the source stores notify.
     */
    public void handleUpdate(Object updatedObject) {
        this.observableSupport.handleUpdate(updatedObject);
    }

    @Override
    public void notifyObservers() {
        this.observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return this.observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super Contacts> observer) {
        this.observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        this.observableSupport.removeObservers();
    }

    @Override
    public void removeSyncStateListener(SyncState.Listener listener) {
        this.contactsController.removeSyncStateListener(listener);
    }

    @Override
    public ListenableFuture<Boolean> sync() {
        return this.contactsController.sync();
    }
    
    // Inner classes
    
    private class GetContactByID implements Function<AccountId, Contact> {
        @Override
        public Contact apply(AccountId contactID) {
            // Runs after the controller's add completes, reading the stored contact by the added
            // ID.
            return get(Either.<AccountId, String>ofLeft(contactID));
        }
    }
    
    /**
     * View over one stored record and its account, both fixed at construction. Presence, chats and
     * address-book names are fetched from their stores on each call.
     */
    private class ContactProxy extends AbstractContact {
        private final TContactEJ contact;
        private final TAccountFull account;
        
        @Override
        public Either<AccountId, String> getID() {
            return Either.<AccountId, String>ofLeft(this.contact.getID());
        }
        
        @Override
        public String getJID() {
            return this.account.getJID();
        }
        
        @Override
        public String getSocialID() {
            return this.account.getFacebookId();
        }
        
        @Override
        public String getName() {
            // The server-side name is the last fallback.
            Optional<String> serverSideName = Optional.fromNullable(account.getName());
            String name;
            
            if (addressBook.isPresent()) {
                AddressBook addressBookImpl = addressBook.get();
                
                Optional<String> nameByEmail = addressBookImpl.getName(getEmail());
                Optional<String> nameByPhone = addressBookImpl.getName(getPhone());
                Optional<String> nameBySocial = addressBookImpl.getName(getSocialID());
                
                // The first present name wins: email match, then phone, then social ID, then the
                // server name. Example: with no email match but a phone match, the phone's
                // address-book name is returned even if the server name differs.
                name = nameByEmail.or(nameByPhone).or(nameBySocial).or(serverSideName).orNull();
            }
            else {
                name = serverSideName.orNull();
            }
        
            return name;
        }
        
        @Override
        public InstancePresence getPresence() {
            // Presence is looked up by the account's JID, not by AccountId.
            return Contacts.this.presenceStorage.get(this.account.getJID());
        }
        
        @Override
        public Chat getChat() {
            // The chat is resolved from the account on each call.
            return Contacts.this.chats.getChatWith(this.account);
        }
        
        @Override
        public Chat getWhisper() {
            return Contacts.this.chats.getWhisperWith(this.account);
        }
        
        @Override
        public FlakeId getAvatarID() {
            return this.account.getAvatarID();
        }
        
        @Override
        public String getEmail() {
            return this.account.getEmail();
        }
        
        @Override
        public String getPhone() {
            return this.account.getPhone();
        }
        
        @Override
        public AuthState getAuthState() {
            AuthState state;
            
            TContactEJ.Subscription subscription = this.contact.getSubscription();
            
            // A mutual subscription wins over any pending ask. Otherwise, ask in maps to
            // IncomingRequest and ask out to OutgoingRequest; anything else, including no ask, is
            // NotAuthorized.
            if (subscription == TContactEJ.Subscription.both) {
                state = AuthState.Authorized;
            }
            else {
                TContactEJ.Ask ask = this.contact.getAsk();
                state = 
                    ask == TContactEJ.Ask.in ? AuthState.IncomingRequest :
                    ask == TContactEJ.Ask.out ? AuthState.OutgoingRequest :
                    AuthState.NotAuthorized;
            }
            
            return state;
        }
        
        @Override
        public TAccount.Type getType() {
            return this.account.getType();
        }
        
        public ContactProxy(TContactEJ contact, TAccountFull account) {
            this.contact = contact;
            this.account = account;
        }
        
        @Override
        public Timestamp getLastEvent() {
            return this.contact.getLastEvent();
        }
        
        @Override
        public ChatMessage getLastChatMessage() {
            Chat chat = getChat();
            // Takes the chat's last element as the latest message; an empty chat gives null.
            return chat.isEmpty() ? null : chat.get(chat.size() - 1);
        }
        
        @Override
        public boolean isChatUnread() {
            return getChat().isUnread();
        }

        @Override
        public void acceptAuth() {
            // Auth decisions are sent for the account, not for the stored record.
            Contacts.this.contactsController.acceptAuthRequest(this.account);
        }

        @Override
        public void rejectAuth() {
            Contacts.this.contactsController.rejectAuthRequest(this.account);
        }

        @Override
        public void remove() {
            // Unlike Contacts.removeContact, this skips the storage lookup and passes the proxy's
            // own record to the controller.
            Contacts.this.contactsController.removeContact(contact);
        }
    }
}
