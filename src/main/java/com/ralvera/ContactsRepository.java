/*
 * Presents the contact list as a paged list of Contact objects, each joining a stored contact with
 * its cached full account. Items follow the contact list's order and count; a contact whose
 * account is not cached yields null at its index, in getItem and in the iterator alike. Contact
 * list changes reach this class's observers directly, while presence, chat and address-book
 * changes pass through a notification bouncer. A UserJoined listener adds or refreshes the joined
 * account and its contact, and sync state and sync calls go to ContactsManager's syncAdapter.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.AbstractIterator;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TContactEJ;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class ContactsRepository extends AbstractPagedList<com.ralvera.Contact, ContactsRepository> implements SyncStateSource, SyncStateObservable {
    /**
     * Shared two-argument lookup over getContactById, so an unknown id or an uncached account
     * gives an absent Optional.
     */
    public static final BinaryFunction<ContactsRepository, AccountId, Optional<com.ralvera.Contact>> CONTACT_BY_ID = new ContactByIdFunction();

    /**
     * The returned function gives null, not an Optional, when the id has no listed contact or no
     * cached account.
     */
    public static Function<ContactsRepository, com.ralvera.Contact> contactFunction(final AccountId accountId) {
        return new Function<ContactsRepository, com.ralvera.Contact>() {
            @Override
            public final com.ralvera.Contact apply(@Nonnull ContactsRepository input) {
                return input.getContactById(accountId);
            }
        };
    }

    private final WiperClientApi client;
    public final ContactsManager contacts;
    public final ContactList contactList;
    private final AccountCache accounts;
    private final PresenceTable presence;
    private final ChatManager activities;

    private final Optional<ContactResolver> addressBook;

    /**
     * Registered on the contact list and on the bouncer, so both kinds of change reach this
     * repository's observers through one delegate.
     */
    private final ObservableDelegate<ContactsRepository, Object> observers = new ObservableDelegate<>(this);

    public final Function<AccountId, Optional<com.ralvera.Contact>> optionalContactById = new OptionalContactByIdFunction();

    public ContactsRepository(WiperClientApi client, ContactsManager contacts, AccountCache accounts,
                              PresenceTable presence, ChatManager activities, Optional<ContactResolver> addressBook) {
        this.client = Preconditions.checkNotNull(client);
        this.contacts = Preconditions.checkNotNull(contacts);
        this.contactList = Preconditions.checkNotNull(contacts.contactList);
        this.accounts = Preconditions.checkNotNull(accounts);
        this.presence = Preconditions.checkNotNull(presence);
        this.activities = Preconditions.checkNotNull(activities);
        this.addressBook = addressBook;

        // Presence, chat and address book feed this bouncer, given the background executor and a
        // time of one second; the contact list is wired straight to the observers instead.
        NotificationBouncer<ContactsRepository, Object> bouncer =
                new NotificationBouncer<>(client.getBackgroundExecutor(), 1, TimeUnit.SECONDS);

        contactList.addObserver(observers);
        presence.addObserver(bouncer);
        bouncer.addObserver(observers);
        activities.addObserver(bouncer);

        // Only UserJoined events reach the listener, which is what lets it cast each event to
        // UserJoinedEvent.
        this.client.getEventListenerRegistry().addListener(
                new Predicate<Event>() {
                    @Override
                    public final boolean apply(Event event) {
                        return event.getType() == Event.Type.UserJoined;
                    }
                },
                new UserJoinedListener());

        if (addressBook.isPresent()) {
            addressBook.get().addObserver(bouncer);
        }
    }

    /**
     * Null when there is no contact or the cache has no account for its id; the account is cast to
     * TAccountFull, so the cache must hold full accounts.
     */
    private com.ralvera.Contact toContact(TContactEJ contact) {
        if (contact == null) {
            return null;
        }
        TAccountFull account = (TAccountFull) accounts.get(contact.getID());
        return account == null
                ? null
                : new ContactImpl(contact, account);
    }

    @Override
    public final com.ralvera.Contact getItem(int index) {
        return getContactAt(index);
    }

    @Override
    public final void addListener(SyncState.StateListener listener) {
        contacts.addListener(listener);
    }

    @Override
    public final boolean addObserver(Observer<? super ContactsRepository> observer) {
        return observers.addObserver(observer);
    }

    public final com.ralvera.Contact getContactAt(int index) {
        return toContact(contactList.getAt(index));
    }

    public final com.ralvera.Contact getContactById(AccountId accountId) {
        return toContact(contactList.get(accountId));
    }

    @Override
    public final SyncState getState() {
        return contacts.syncAdapter.getState();
    }

    @Override
    public final void removeListener(SyncState.StateListener listener) {
        contacts.removeListener(listener);
    }

    /**
     * Counts every listed contact, including those that map to null because their account is not
     * cached.
     */
    @Override
    public final int getItemCount() {
        return contactList.size();
    }

    @Override
    public final Iterator<com.ralvera.Contact> iterator() {
        // The count is read again on each step, so the iterator follows changes to the list while
        // it runs; AbstractIterator passes null items through, and only endOfData ends it.
        return new AbstractIterator<com.ralvera.Contact>() {
            private int index;

            @Override
            protected final com.ralvera.Contact computeNext() {
                if (index < getItemCount()) {
                    return getContactAt(index++);
                } else {
                    endOfData();
                    return null;
                }
            }
        };
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super ContactsRepository> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public final ListenableFuture<Boolean> sync() {
        return contacts.syncAdapter.sync();
    }

    /**
     * Gives a function that, whatever its input, drops the contact for accountId from the list,
     * for chaining after a removal completes.
     */
    public final Function<Void, Void> createRemovedHandler(final AccountId accountId) {
        return new Function<Void, Void>() {
            @Override
            public final Void apply(Void input) {
                contactList.removeKey(accountId);
                return GeneralUtils.nullVoid;
            }
        };
    }

    /**
     * Wraps the contact and account objects it is given: id, status and last event come from that
     * contact, JID, names and other details from that account.
     */
    final class ContactImpl extends AbstractContact {
        private final TContactEJ contact;
        private final TAccountFull account;

        public ContactImpl(TContactEJ contact, TAccountFull account) {
            this.contact = contact;
            this.account = account;
        }

        @Override
        public final AccountId getAccount() {
            return contact.getID();
        }

        @Override
        public final void setStatus(final ConversationStatus status) {
            // Stores the status locally, then pushes it to the server.
            ContactsManager manager = contacts;
            AccountId id = contact.getID();
            // The local store runs later on the background executor while the server push starts
            // at once, so neither is ordered before the other.
            manager.client.getBackgroundExecutor().execute(new ContactStatusUpdateTask(manager, id, status));
            manager.statusSyncAdapter.setStatus(id, status);
        }

        @Override
        public final String getJID() {
            return account.getJID();
        }

        @Override
        public final String getName() {
            // A name found in the address book wins, tried by email, then phone, then Facebook id,
            // before the account name, then the username (an account signed up without a name);
            // returns an empty string when nothing matches.
            Optional<String> accountName = Optional.fromNullable(account.getName()).or(account.getUsername());

            if (addressBook.isPresent()) {
                ContactResolver resolver = addressBook.get();
                Optional<String> email = resolver.findContactName(account.getEmail());
                Optional<String> phone = resolver.findContactName(account.getPhone());
                Optional<String> facebook = resolver.findContactName(account.getFacebookId());
                // All three address-book lookups run before the first match is taken. Example: no
                // address-book match and a null account name gives the username.
                return email.or(phone).or(facebook).or(accountName).or("");
            } else {
                return accountName.or("");
            }
        }

        @Override
        public final String getEmail() {
            return account.getEmail();
        }

        @Override
        public final String getPhone() {
            return account.getPhone();
        }

        @Override
        public final boolean equals(Object o) {
            // Equality and hash use only the contact id, so two wrappers for one id are equal even
            // when their account data differs.
            return o == this || (o instanceof ContactImpl) && contact.getID().equals(((ContactImpl) o).contact.getID());
        }

        @Override
        public final String getBitcoinAddress() {
            return account.getBitcoinAddress();
        }

        @Override
        public final InstancePresence getPresence() {
            // Presence is read on each call, by the account's JID.
            return presence.getPresence(account.getJID());
        }

        @Override
        public final FlakeId getAvatarId() {
            return account.getAvatarID();
        }

        @Override
        public final int hashCode() {
            return contact.getID().hashCode();
        }

        @Override
        public final TAccount.Type getAccountType() {
            return account.getType();
        }

        @Override
        public final Timestamp getLastEvent() {
            return contact.getLastEvent();
        }

        @Override
        public final Timestamp getCreated() {
            return account.getCreated();
        }

        @Override
        public final boolean isNew() {
            // True when the account was created after the client store's version; the UserJoined
            // listener sets created to now for this.
            return GeneralUtils.greaterThan(account.getCreated(), client.getClientStore().getVersion());
        }

        @Override
        public final boolean isBlocked() {
            return contact.getStatus() == ConversationStatus.blocked;
        }

        @Override
        public final boolean isMuted() {
            return contact.getStatus() == ConversationStatus.muted;
        }

        @Override
        public final Chat getChat() {
            return activities.getOrCreateChat(account, true);
        }

        @Override
        public final ListenableFuture<Void> delete() {
            // Only sends the unsubscribe; the contact stays listed here.
            return contacts.deleteContact(contact);
        }

        @Override
        public final String toString() {
            return "Contacts.ContactImpl(contact=" + this.contact + ", account=" + this.account + ")";
        }
    }

    static final class ContactByIdFunction implements BinaryFunction<ContactsRepository, AccountId, Optional<com.ralvera.Contact>> {
        private ContactByIdFunction() {
        }

        @Override
        public final Optional<com.ralvera.Contact> apply2(ContactsRepository contactsRepository, AccountId accountId) {
            return Optional.fromNullable(contactsRepository.getContactById(accountId));
        }
    }

    /**
     * Three cases: an unknown account gets a placeholder account and contact; a known account gets
     * created set to now, and its contact is either added as a placeholder or given a last event
     * of now.
     */
    final class UserJoinedListener implements Observer<Event> {
        private UserJoinedListener() {
        }

        @Override
        public final void handleUpdate(Event obj) {
            UserJoinedEvent newAccount = (UserJoinedEvent) obj;
            TAccountFull account = (TAccountFull) accounts.get(newAccount.getAccountID());
            final AccountId accountId = newAccount.getAccountID();

            if (account == null) {
                // The account goes into the cache before the contact, so toContact finds it as
                // soon as the contact is listed.
                accounts.putAccount(newAccount.createFakeAccount());
                contactList.addValue(newAccount.createFakeContact());
            } else {
                account.setCreated(Timestamp.now());
                accounts.putAccount(account);

                TContactEJ contact = contactList.get(accountId);

                if (contact == null) {
                    contactList.addValue(newAccount.createFakeContact());
                } else {
                    // A last event of now moves the contact to the top, as the list orders newest
                    // last event first.
                    contact.setLastEvent(Timestamp.now());
                    contactList.addValue(contact);
                }
            }
        }
    }

    final class OptionalContactByIdFunction implements Function<AccountId, Optional<com.ralvera.Contact>> {
        private OptionalContactByIdFunction() {
        }

        @Override
        public final Optional<com.ralvera.Contact> apply(AccountId accountId) {
            return Optional.fromNullable(getContactById(accountId));
        }

    }
}
