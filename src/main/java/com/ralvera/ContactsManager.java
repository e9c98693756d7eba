/*
 * Keeps the contact list in step with the server API and the XMPP roster. The constructor builds
 * the list, then the sync adapters, subscribes the contact update, roster and subscription
 * handlers to the event bus, and starts syncing both resource types. fetchContact reads an account
 * by id and hands it to addContactFromAccount, which sends an XMPP subscribe and completes once
 * the contact and its account are both held. addContact and addContactIfNewer move a contact's
 * last event forward locally and push it through updateContact, which stores the server's answer.
 * Sync state is read from syncAdapter.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TContactEJ;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsManager implements SyncStateObservable {

    private static final Logger LOG = LoggerFactory.getLogger(ContactsManager.class);

    private static final FirstAccountFunction FIRST_ACCOUNT = new FirstAccountFunction();

    /**
     * Built as a SyncingContactList, so each bulk putAll from a sync keeps a newer local last
     * event and pushes it back to the server.
     */
    public final ContactList contactList;
    private final AccountCache accounts;
    private final PresenceTable presence;
    private final AccountContactLoader accountContactLoader = new AccountContactLoader();
    final ContactStatusSyncAdapter statusSyncAdapter;
    public final ContactsSyncAdapter syncAdapter;
    final WiperClientApi client;

    public ContactsManager(WiperClientApi client, AccountCache accounts, PresenceTable presence) {
        this.client = Preconditions.checkNotNull(client);
        this.contactList = new SyncingContactList(client.getClientStore());
        this.accounts = Preconditions.checkNotNull(accounts);
        this.presence = Preconditions.checkNotNull(presence);

        this.statusSyncAdapter = new ContactStatusSyncAdapter(client);
        // Must come after contactList, accounts and presence are set: SyncAdapterImpl's
        // constructor reads those fields through ContactsManager.this and would get null if it ran
        // earlier.
        this.syncAdapter = new SyncAdapterImpl();

        // A second adapter over the same list, for the XMPP-backed resource; no field keeps it, it
        // does not run SyncAdapterImpl's subscription step, and its state never reaches getState
        // or the listeners.
        ContactsSyncAdapter xmppSync = new ContactsSyncAdapter(client, this.contactList, accounts, presence);
        EventListenerRegistry eventBus = this.client.getEventListenerRegistry();
        eventBus.subscribe(new ContactUpdateListener(this.contactList));
        eventBus.subscribe(new RosterPacketHandler(this.contactList, this.syncAdapter));
        eventBus.subscribe(new SubscriptionHandler(this.contactList, this.client, this.syncAdapter));

        this.client.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this.syncAdapter);
        this.client.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApiWithXmpp, xmppSync);
    }

    @Override
    public final void addListener(SyncState.StateListener listener) {
        syncAdapter.addListener(listener);
    }

    /**
     * Chains a select request for the one id, FIRST_ACCOUNT to pick the account, then
     * addContactFromAccount; an empty result fails the returned future with "No such user", and
     * its value is the id once the contact is listed with its account.
     */
    public final ListenableFuture<AccountId> fetchContact(AccountId accountId) {
        SelectAccountRequests.SelectAccountsRequest request = new SelectAccountRequests.SelectAccountsRequest(Collections.singleton(accountId));
        ListenableFuture<SelectAccountRequests.SelectAccountsResult> responseData = client.getWiperApiConnection().executeRequest(request);
        ListenableFuture<TAccount> accountData = Futures.transform(responseData, FIRST_ACCOUNT);
        return Futures.transformAsync(accountData, accountContactLoader);
    }

    @Override
    public final SyncState getState() {
        return syncAdapter.getState();
    }

    @Override
    public final void removeListener(SyncState.StateListener listener) {
        syncAdapter.removeListener(listener);
    }

    public final ListenableFuture<AccountId> addContactFromAccount(TAccount account) {
        final AccountId accountId = account.getID();
        final String jid = Preconditions.checkNotEmpty(Preconditions.checkNotNull(account).getJID());
        // Completes once the contact shows up in the contact list with its account. It watches the
        // list before the request goes out and then looks at the list as it is, so a change that
        // landed earlier or lands at once is not missed.
        final FilteredObservable<ContactList> condition = new FilteredObservable<ContactList>(contactList, new ContactPresentPredicate(accountId, accounts));
        condition.handleUpdate(contactList);
        ListenableFuture<Void> subscribeFuture = client.getXmppConnectionHandler().executeTask(new SubscribeRequest(jid));
        // The wait on condition starts only after the subscribe task succeeds; if the task fails,
        // the returned future fails too.
        return Futures.transformAsync(subscribeFuture, new AsyncFunction<Void, AccountId>() {
            @Override
            public final ListenableFuture<AccountId> apply(Void result) {
                return Futures.transform(condition.future, Functions.constant(accountId));
            }
        });
    }

    /**
     * Needs the account in the cache for its JID (checkNotNull throws otherwise); it only sends an
     * XMPP unsubscribe and leaves the local list as it is.
     */
    public final ListenableFuture<Void> deleteContact(TContactEJ contact) {
        TAccount account = (TAccount) accounts.get(Preconditions.checkNotNull(contact).getID());
        String jid = Preconditions.checkNotEmpty(Preconditions.checkNotNull(account).getJID());
        return client.getXmppConnectionHandler().executeTask(new UnsubscribeRequest(jid));
    }

    /**
     * Sends the partial contact to the server; on success the server's contact is stored under the
     * update's id, since putContact sets that id on it, so a result with a missing or different id
     * still lands on the right entry. A failure is logged and also fails the returned future,
     * whose value is dropped to Void.
     */
    private ListenableFuture<Void> updateContact(final TContactEJ update) {
        final UpdateContact.Request request = new UpdateContact.Request(update);
        ListenableFuture<UpdateContact.Result> result = client.getWiperApiConnection().executeRequest(request);
        Futures.addCallback(result, new FutureCallback<UpdateContact.Result>() {
            @Override
            public final void onSuccess(UpdateContact.Result res) {
                contactList.putContact(update.getID(), res.getContact());
            }

            @Override
            public final void onFailure(Throwable throwable) {
                LOG.error("Update contact failed. ", throwable);
            }
        }, client.getCallbackExecutor());
        return Futures.transform(result, GeneralUtils.nullVoidFunction());
    }

    public final ListenableFuture<Void> addContact(AccountId accountId) {
        // Stamps with the server's clock, so the time compares with last events the server sent.
        return addContactIfNewer(accountId, Timestamp.ofMillis(client.getServerClock().getServerTime()));
    }

    public final ListenableFuture<Void> addContactIfNewer(AccountId accountId, Timestamp current) {
        ListenableFuture<Void> listenableFuture;
        TContactEJ contact = contactList.get(accountId);

        // Nothing is done when no contact is held or its last event is not before current: a held
        // last event of 2000 with current 1500 returns at once, while 1000 with 1500 goes on to
        // update. A contact not yet held is never created here.
        if (contact == null || !GeneralUtils.lessThan(contact.getLastEvent(), current)) {
            listenableFuture = Futures.immediateFuture(GeneralUtils.nullVoid);
        } else {
            // A new contact holding just the id and time is merged into the stored one (which
            // keeps its status) before the server confirms.
            contact = new TContactEJ();
            contact.setID(accountId);
            contact.setLastEvent(current);
            contactList.addValue(contact);
            listenableFuture = updateContact(contact);
        }

        return listenableFuture;
    }

    /**
     * Keeps only the first account of the result. Throwing here fails the future that fetchContact
     * returns.
     */
    static final class FirstAccountFunction implements Function<SelectAccountRequests.SelectAccountsResult, TAccount> {
        private FirstAccountFunction() {
        }

        @Override
        public final TAccount apply(SelectAccountRequests.SelectAccountsResult result) {
            List<TAccount> data = result.getData();
            if (data == null || data.isEmpty()) {
                throw new IllegalArgumentException("No such user");
            } else {
                return data.get(0);
            }
        }
    }

    static final class ContactPresentPredicate implements Predicate<ContactList> {
        private final AccountId accountId;
        private final AccountCache accounts;

        public ContactPresentPredicate(AccountId accountId, AccountCache accounts) {
            this.accountId = accountId;
            this.accounts = accounts;
        }

        // A contact the server's contact/updated event gives comes without its account; the
        // contact shows (ContactsRepository) only once the account is cached too.
        @Override
        public final boolean apply(ContactList contacts) {
            return contacts.contains(accountId) && accounts.contains(accountId);
        }
    }

    final class SyncingContactList extends ContactList {
        public SyncingContactList(ClientStore store) {
            super(store);
        }

        // Keeps the newer local last event and pushes it back to the server.
        @Override
        public final void putAll(Iterable<? extends TContactEJ> contacts) {
            // The copy holds the same contact objects, so the last event set below is what
            // super.putAll stores when the original iterable yields those objects again, as the
            // filtered view over the sync result does.
            Iterator iterator = ImmutableList.copyOf(contacts).iterator();

            while (iterator.hasNext()) {
                TContactEJ contact = (TContactEJ) iterator.next();
                TContactEJ existing = get(contact.getID());
                // Example: held last event 2000 and synced contact 1500, so the server gets 2000
                // and the stored contact keeps 2000; with equal times nothing is sent.
                if (existing != null &&
                        GeneralUtils.lessThan(contact.getLastEvent(), existing.getLastEvent())) {
                    TContactEJ update = new TContactEJ();
                    update.setID(contact.getID());
                    update.setLastEvent(existing.getLastEvent());
                    ContactsManager.this.updateContact(update);
                    contact.setLastEvent(existing.getLastEvent());
                }
            }

            super.putAll(contacts);
        }
    }

    final class AccountContactLoader implements AsyncFunction<TAccount, AccountId> {
        private AccountContactLoader() {
        }

        @Override
        public final ListenableFuture<AccountId> apply(TAccount account) {
            return ContactsManager.this.addContactFromAccount(account);
        }
    }

    final class SyncAdapterImpl extends ContactsSyncAdapter {
        public SyncAdapterImpl() {
            super(ContactsManager.this.client, ContactsManager.this.contactList,
                    ContactsManager.this.accounts, ContactsManager.this.presence);
        }

        // Accepts pending incoming subscription requests.
        @Override
        protected final void onContactsSynced() {
            // Runs after each full sync of syncAdapter has stored its contacts, walking the whole
            // list; the XMPP adapter's syncs never reach this.
            Iterator iterator = ContactsManager.this.contactList.listIterator();

            while (iterator.hasNext()) {
                TContactEJ contact = (TContactEJ) iterator.next();
                if (contact.getAsk() == TContactEJ.Ask.in &&
                        contact.getSubscription() != TContactEJ.Subscription.both) {

                    TAccount account = (TAccount) ContactsManager.this.accounts.get(contact.getID());
                    // A contact whose account is not cached is skipped until the next full sync.
                    if (account != null) {
                        ContactsManager manager = ContactsManager.this;
                        String jid = Preconditions.checkNotEmpty(Preconditions.checkNotNull(account).getJID());
                        // The task's future is dropped, so a failed acceptance is neither retried
                        // nor reported here.
                        manager.client.getXmppConnectionHandler().executeTask(new SubscribedRequest(jid));
                    }
                }
            }
        }
    }
}
