/*
 * Keeps the contacts list with archived chats hidden, and stores the archive flags. Each contact's
 * flag is a LocalContactInfo keyed by account id in a LocalContactInfoStore. Any change in the
 * contacts repository or in that store recomputes a cached sorted list of contacts that are not
 * deleted, archived or blocked. Paging and iteration read that cached list, while isEmpty,
 * getArchived and unarchivedList scan the repository again on each call. A message added or
 * received in a chat clears the archive flag of the chat's opponent, so a new message brings an
 * archived contact back. Sync state is delegated to the repository.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TAccount;

import java.util.Iterator;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactArchive implements Archivable<Contact>, PagedIterable<Contact, ContactArchive>, SyncStateObservable {

    private static final Logger LOG = LoggerFactory.getLogger(ContactArchive.class);

    /**
     * findContact as a two-argument function with the archive as its first argument, so
     * contactLookup can fix the archive and take only the id.
     */
    public static final BinaryFunction<ContactArchive, AccountId, Optional<Contact>> CONTACT_LOOKUP = new BinaryFunction<ContactArchive, AccountId, Optional<Contact>>() {
        @Override public Optional<Contact> apply2(ContactArchive lhs, AccountId rhs) {
            return lhs.findContact(rhs);
        }
    };

    /**
     * Sorts the visible list by Contact's own compareTo.
     */
    private static final Ordering<Contact> NATURAL_ORDER = Ordering.natural();

    /**
     * Rejects null contacts and contacts whose account type is deleted; every list built here
     * applies it.
     */
    public static final Predicate<Contact> NOT_DELETED = Predicates.and(Predicates.notNull(),
            Predicates.compose(Predicates.not(Predicates.in(ImmutableSet.of(TAccount.Type.deleted))), Contact.accountTypeFunction));

    /**
     * Matches non-null system accounts; only unarchivedList drops them, so the cached list and the
     * archived lists keep system contacts.
     */
    private static final Predicate<Contact> IS_SYSTEM = Predicates.and(Predicates.notNull(),
            Predicates.compose(Predicates.in(ImmutableSet.of(TAccount.Type.system)), Contact.accountTypeFunction));

    public final ContactsRepository accounts;
    public final LocalContactInfoStore archiveStore;

    /**
     * With this archive as the fixed first argument, it maps an id to findContact's result.
     */
    public final Function<AccountId, Optional<Contact>> contactLookup = FunctionCombinators.bindFirst(CONTACT_LOOKUP, this);

    /**
     * Reads archiveStore on every call, so filters built on it see the current flags, not the ones
     * set when the filter was made.
     */
    public final Predicate<AccountId> archivedPredicate = new Predicate<AccountId>() {
        @Override public final boolean apply(AccountId id) { return isArchivedById(id); }
    };

    /**
     * Maps a contact to its account id, then asks archivedPredicate; used with not() for the
     * visible list and as-is for the archived list.
     */
    public final Predicate<Contact> archivedFilter = Predicates.compose(archivedPredicate, Contact.accountFunction);

    private final ArchivedContactFilter unarchivedFilter = new ArchivedContactFilter();

    /**
     * Starts as an empty list, so getItemCount is 0 until the first combined update arrives.
     */
    private final ObservableValue2<ImmutableList<Contact>> contacts;
    /**
     * The delegate hands this archive to observers as the observed value.
     */
    private final ObservableDelegate<ContactArchive, Object> observers = new ObservableDelegate<ContactArchive, Object>(this);

    public ContactArchive(ContactsRepository accountStore, ChatManager chatManager, ClientComponent component) {
        this.contacts =  ObservableValue2.create( ImmutableList.<Contact>of() );
        this.accounts = Checks.notNull(accountStore);
        // Each archive builds its own store, which registers itself with the component in its
        // constructor.
        this.archiveStore = new LocalContactInfoStore(component);

        // Any change in either source recomputes the visible list through the filter below. The
        // list takes each recompute's contacts and the archive's observers hear it, also when the
        // list is equal (contacts compare by id: only a contact's name or photo changed). One
        // recompute at a time (they come on several threads), so the last reads the newest contacts.
        ObservableCombiner.combine(this.accounts, this.archiveStore).addObserver(new Observer<Object>() {
            @Override
            public void handleUpdate(Object pair) {
                synchronized (contacts) {
                    contacts.value = unarchivedFilter.apply(pair);
                }
                observers.notifyObservers();
            }
        });

        // One listener goes in both registrations, so either kind of chat event clears the
        // opponent's archive flag.
        ConversationListener listener = new ConversationListener();
        chatManager.addMessageListener(listener);
        chatManager.addMessageStatusListener(listener);
    }

    /**
     * Changes only the contact's conversation status; archive flags and the cached list are not
     * touched here.
     */
    public static void setStatus(Contact contact, ConversationStatus status) {
        contact.setStatus(status);
    }

    public static void setNormal(Contact contact) {
        setStatus(contact, ConversationStatus.normal);
    }

    /**
     * An id with no stored info was never archived, so nothing is written. The setter is a chained
     * Lombok setter that returns the same info, so its seen flag is kept when the entry is written
     * back.
     */
    private void unarchiveById(AccountId id) {
        LocalContactInfo info = archiveStore.get(id);
        if(info != null) {
            archiveStore.addValue(info.setArchived(false));
        }
    }

    @Override
    public final Contact getItem(int i) {
        // Indexes the cached visible list; an index outside 0 to getItemCount() minus 1 makes the
        // immutable list throw IndexOutOfBoundsException.
        return contacts.value.get(i);
    }

    /**
     * True when no contact is archived (the archived chats screen has nothing to show). Checks the
     * live repository, not the cached list.
     */
    @Override
    public final boolean isEmpty() {
        return archivedContacts().isEmpty();
    }

    @Override
    public final int getItemCount() {
        // Counts the visible, unarchived contacts, not the archived ones that isEmpty checks.
        return contacts.value.size();
    }

    @Override
    public Iterator<Contact> iterator() {
        // Iterates the immutable snapshot held at call time, so a recompute during iteration does
        // not affect it, and remove() is unsupported.
        return contacts.value.iterator();
    }

    @Override
    public boolean addObserver(Observer<? super ContactArchive> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super ContactArchive> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public final SyncState getState() {
        return accounts.getState();
    }

    @Override
    public final void addListener(SyncState.StateListener listener) {
        accounts.addListener(listener);
    }

    @Override
    public final void removeListener(SyncState.StateListener listener) {
        accounts.removeListener(listener);
    }

    @Override
    public final boolean isArchived(Contact contact) {
        return isContactArchived(contact);
    }

    @Override
    public final void archive(Contact contact) {
        // The first archive of a contact creates its entry, with seen left false. A later archive
        // reuses the entry and keeps its seen flag.
        final AccountId id = contact.getAccount();

        LocalContactInfo info = archiveStore.get(id);
        if(info == null) {
            archiveStore.addValue(new LocalContactInfo(id).setArchived(true));
        } else {
            archiveStore.addValue(info.setArchived(true));
        }
    }

    @Override
    public final void unarchive(Contact iterm) {
        unarchiveContact(iterm);
    }

    /**
     * Builds the visible list from the pair the combiner delivers. Its left element is the
     * contacts repository and its right element is not read. The archive flags are read live from
     * archiveStore through archivedFilter. For example, contacts A (archived), B (blocked) and C
     * give [C].
     */
    final class ArchivedContactFilter implements Function<Object, ImmutableList<Contact>> {

        @Override
        public final ImmutableList<Contact> apply(Object pair) {
            return FluentIterable.from((Iterable<Contact>) ((ImmutablePair<?, ?>) pair).left)
                    .filter(NOT_DELETED)
                    .filter(Predicates.not(archivedFilter))
                    .filter(Predicates.not(Contact.isBlockedFilter))
                    .toSortedList(NATURAL_ORDER);
        }
    }

    public final boolean isArchivedById(AccountId id) {
        LocalContactInfo info = archiveStore.get(id);
        // A missing entry becomes an absent Optional, so no null reaches the
        // LocalContactInfo.isArchived predicate.
        return OptionalUtils.matches(Optional.fromNullable(info), LocalContactInfo.isArchived);
    }

    public final boolean isContactArchived(Contact contact) {
        return isArchivedById(contact.getAccount());
    }

    /**
     * Both callbacks key on the chat's opponent id, so whether the message is added locally or
     * received, the same contact is unarchived.
     */
    final class ConversationListener implements ChatMessageListener, ChatMessageListener2 {

        @Override
        public final void onMessageAdded(Chat chat, StoredChatMessage message) {
            unarchiveById(chat.getOpponentID());
        }

        @Override
        public final void onMessageReceived(Chat chat, StoredChatMessage message) {
            unarchiveById(chat.getOpponentID());
        }
    }

    /**
     * A lazy view over the live repository, filtered again on each iteration. Deleted and blocked
     * contacts are excluded, but system contacts are not.
     */
    private FluentIterable<Contact> archivedContacts() {
        return FluentIterable.from(accounts)
            .filter(NOT_DELETED)
            .filter(Predicates.not(Contact.isBlockedFilter))
            .filter(archivedFilter);
    }

    /**
     * The contacts that are not archived, without system accounts; returns a snapshot copy.
     */
    public final ImmutableList<Contact> unarchivedList() {
        // Copies at once, so the result does not change when the repository or flags change later.
        return ImmutableList.copyOf(
            FluentIterable.from(accounts)
                .filter(NOT_DELETED)
                .filter(Predicates.not(IS_SYSTEM))
                .filter(Predicates.not(Contact.isBlockedFilter))
                .filter(Predicates.not(archivedFilter))
        );
    }

    /**
     * The archived contacts: the archived chats screen's list and the CHATS tab's archived count.
     */
    public final ImmutableList<Contact> getArchived() {
        // The copy fixes the result at call time; the filtering itself runs over the repository on
        // each call.
        return ImmutableList.copyOf(archivedContacts());
    }

    public final void unarchiveContact(Contact contact) {
        final AccountId accountID = contact.getAccount();
        unarchiveById(accountID);
    }

    public final Optional<Contact> findContact(AccountId accountID) {
        // Absent when the repository has no contact for that id.
        return Optional.fromNullable(accounts.getContactById(accountID));
    }

    public final Optional<LocalContactInfo> findArchiveInfo(Contact contact) {
        AccountId id = contact.getAccount();
        // Absent for a contact that has never been archived. Present with archived false after an
        // unarchive, since unarchiving rewrites the entry rather than removing it.
        return Optional.fromNullable(archiveStore.get(id));
    }
}
