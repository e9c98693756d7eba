package com.ralvera.client.contact;

import com.ralvera.GeneralUtils;
import com.ralvera.Timestamp;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.contact.auth.RosterPushEventHandler;
import com.ralvera.client.contact.auth.SubscriptionEventHandler;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;
import com.ralvera.core.connection.EventBus;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.protocol.request.account.Select;
import com.ralvera.UpdateContact;
import com.ralvera.SubscribeRequest;
import com.ralvera.SubscribedRequest;
import com.ralvera.UnsubscribeRequest;
import com.ralvera.UnsubscribedRequest;
import com.ralvera.core.struct.TAccount;
import com.ralvera.Contact2;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.utils.observers.Observers;
import com.ralvera.utils.observers.UpdateAwaitingObserver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for fetching/syncing contact list from server, content of it, contact's accounts etc.
 * Handles contact modification logic, e.g. new contact addition, contact removal and modification,
 * accepting pending authorization requests etc.
 */
public class ContactsController implements Syncable {

    private static final Logger log = LoggerFactory.getLogger(ContactsController.class);
    private static final ExtractSingleAccountResult extractSingleAccountSelectResult = new ExtractSingleAccountResult();

    /*
     * Single instance of the following stateless functions
     */
    private final AddToContacts addToContacts = new AddToContacts();

    private final WiperClientContext context;

    private final ContactStorage contactStorage;
    private final AccountStorage accountStorage;

    private final ContactsSyncAdapter syncAdapterDelegate;
    private final ContactsSyncAdapter contactsSyncAdapter;



    public ContactsController(final WiperClientContext context, final AccountStorage accountStorage) {
        this.context = Validate.notNull(context);
        this.contactStorage = new ContactStorage(context.getCache());
        this.accountStorage = Validate.notNull(accountStorage);
        // The delegate is registered for WiperApi sync and for roster and subscription events, and
        // it auto-accepts incoming auth requests after each sync; the plain adapter below does
        // not.
        this.syncAdapterDelegate = new ContactsSyncAdapterDelegate();
        // Registered for WiperApiWithXmpp; it has no onContactsSynced logic, so syncs of that
        // resource type never accept auth requests.
        this.contactsSyncAdapter = new ContactsSyncAdapter(context, contactStorage, accountStorage);


        // Listeners are added before the adapters are registered with the sync manager, so events
        // that arrive during the first sync already reach the storage.
        final EventBus eventBus = this.context.getEventBus();
        eventBus.addListener(new ContactEventHandler(contactStorage));
        eventBus.addListener(new RosterPushEventHandler(contactStorage, syncAdapterDelegate));
        eventBus.addListener(new SubscriptionEventHandler(contactStorage, this.context, syncAdapterDelegate));

        this.context.getSyncManager().addSyncAdapter(SyncManager.ResourceType.WiperApi, syncAdapterDelegate);
        this.context.getSyncManager().addSyncAdapter(SyncManager.ResourceType.WiperApiWithXmpp, contactsSyncAdapter);
    }


    /**
     * Send update to server on significant contact event like message sent or received.
     * Returns {@link ListenableFuture} representing update result.
     *
     * @param contactID ID of affected contact
     * @return Future which returns {@code null} on success.
     */
    public ListenableFuture<Void> updateLastEvent(final AccountId contactID) {
        final TContactEJ update = new TContactEJ();
        update.setID(contactID);
        // Uses server time rather than device time, so ordering by last event agrees with what
        // other clients see.
        update.setLastEvent(Timestamp.ofMillis(context.getServerTimeSupplier().get()));

        // The local storage is updated before the request is sent, so the contact moves
        // immediately; the server's copy replaces it when the request succeeds.
        contactStorage.putUpdate(update);
        return updateContact(update);
    }



    /**
     * Bumps contact to the top of list. Just calls {@link #updateLastEvent(AccountId)} for now.
     *
     * @param opponentID Contact to bump to the top of list
     */
    public void bumpContact(final AccountId opponentID) {
        updateLastEvent(opponentID);
    }



    public void bumpContactIfNeeded(final AccountId opponentID) {
        final int contactIndex = contactStorage.indexOf(opponentID);
        // Index 0 is already the top of the list, so no update is sent for it. A negative index
        // (contact not present) also sends nothing.
        if (contactIndex >= 1) bumpContact(opponentID);
    }


    /**
     * Updates single contact on server.
     *
     * @param update Contact with fields to update set.
     * @return Returns {@code null} on success
     */
    private ListenableFuture<Void> updateContact(final Contact2 update) {
        final ListenableFuture<UpdateContact.Result> resultFuture = context.getWiperApiConnection().executeRequest(new UpdateContact.Request(update));
        Futures.addCallback(resultFuture, new FutureCallback<UpdateContact.Result>() {

            @Override
            public void onSuccess(final UpdateContact.Result result) {
                // Keyed by the ID of the update that was sent, so the server's returned contact
                // replaces that entry.
                contactStorage.putUpdate(update.getID(), result.getContact());
            }

            @Override
            public void onFailure(final Throwable error) {
                // A failure is only logged, and the optimistic local update from updateLastEvent
                // stays in storage.
                log.error("Update contact failed. ", error);
            }

        }, context.getCallbackExecutor());

        // The server result is discarded, so callers only learn about success or failure.
        return Futures.transform(resultFuture, GeneralUtils.nullVoidFunction());
    }


    /**
     * Fetches {@link TAccount} from server by specified {@link AccountId}.
     */
    public ListenableFuture<TAccount> getAccount(final AccountId accountID) {
        final Select.Request selectRequest = new Select.Request(Collections.singleton(accountID));
        final ListenableFuture<Select.Result> selectFuture = context.getWiperApiConnection().executeRequest(selectRequest);
        // Fails with IllegalArgumentException when the server returns no account for the ID.
        return Futures.transform(selectFuture, extractSingleAccountSelectResult);
    }


    public ListenableFuture<AccountId> addContact(final AccountId userAccountID) {
        return Futures.transformAsync(getAccount(userAccountID), addToContacts);
    }
    
    public ListenableFuture<AccountId> addContact(final TAccount account) {
        final AccountId contactID = account.getID();
        // The ID is read before account is checked for null, so a null account throws
        // NullPointerException on the line above rather than the validation error.
        final String JID = Validate.notBlank(Validate.notNull(account).getJID());

        final ListenableFuture<Void> request = context.getXmppConnection().executeRequest(new SubscribeRequest(JID));
        // The observer is created before the subscribe request is sent, so a storage update that
        // arrives before the request future completes is not missed.
        final ContactAddedPredicate added = new ContactAddedPredicate(contactID, accountStorage);
        final UpdateAwaitingObserver<ContactStorage> contactAdded = Observers.awaitForNextUpdateWithCondition(contactStorage, added);

        return Futures.transformAsync(request, new AsyncFunction<Void, AccountId>() {

            @Override
            public ListenableFuture<AccountId> apply(final Void input) {
                // Completes only once the contact and its account appear in storage, not when
                // the subscribe request is acknowledged. When both are stored already (another
                // add of the same account got there first), no further update may come.
                if (added.apply(contactStorage)) {
                    contactAdded.cancel();
                    return Futures.immediateFuture(contactID);
                }
                return Futures.transform(contactAdded.getHandle(), Functions.constant(contactID));
            }

        });   
    }


    public ListenableFuture<Void> removeContact(final TContactEJ contact) {
        // Throws if the contact's account is not in account storage.
        final TAccount accountOfContact = accountStorage.get(Validate.notNull(contact).getID());
        return removeContactForAccount(accountOfContact);
    }


    public ListenableFuture<Void> removeContactForAccount(final TAccount account) {
        // The account must already be a contact in storage; otherwise this throws before any
        // request is sent.
        Validate.notNull(contactStorage.get(Validate.notNull(account).getID()));

        final String JID = Validate.notBlank(account.getJID());
        return context.getXmppConnection().executeRequest(new UnsubscribeRequest(JID));
    }


    public ListenableFuture<Void> acceptAuthRequest(final TAccount requestingAccount) {
        final String JID = Validate.notBlank(Validate.notNull(requestingAccount).getJID());
        return context.getXmppConnection().executeRequest(new SubscribedRequest(JID));
    }


    public ListenableFuture<Void> rejectAuthRequest(final TAccount requestingAccount) {
        final String JID = Validate.notBlank(Validate.notNull(requestingAccount).getJID());
        return context.getXmppConnection().executeRequest(new UnsubscribedRequest(JID));
    }



    /*
     *  Delegated methods
     */
    @Override
    public void addSyncStateListener(final SyncState.Listener listener) {syncAdapterDelegate.addSyncStateListener(listener);}

    public ListenableFuture<TContactEJ> fetchContact(final AccountId id, final boolean withAccount) {return syncAdapterDelegate.fetchContact(id, withAccount);}

    public Executor getCallbackExecutor() {return syncAdapterDelegate.getCallbackExecutor();}

    public ContactStorage getContactStorage() {return contactStorage;}

    @Override
    public SyncState getSyncState() {return syncAdapterDelegate.getSyncState();}

    @Override
    public void removeSyncStateListener(final SyncState.Listener listener) {syncAdapterDelegate.removeSyncStateListener(listener);}

    public ListenableFuture<Boolean> sync() {return syncAdapterDelegate.sync();}



    /*
     * Stateless service classes
     */
    private static class ExtractSingleAccountResult implements Function<Select.Result, TAccount> {

        @Override
        public TAccount apply(final Select.Result input) {
            final List<TAccount> accounts = input.getData();
            // A null or empty result becomes an exception, which fails the transformed future.
            if (accounts == null || accounts.isEmpty()) throw new IllegalArgumentException("No such user");

            // Only the first account is used when the server returns several.
            return accounts.get(0);
        }

    }


    // Convert selection result to ID of corresponding contact and send auth request
    private class AddToContacts implements AsyncFunction<TAccount, AccountId> {

        @Override
        public ListenableFuture<AccountId> apply(final TAccount input) {
            return addContact(input);
        }

    }


    // Test wait for next contact added
    private static class ContactAddedPredicate implements Predicate<ContactStorage> {

        private final AccountId contactID;
        private final AccountStorage accountStorage;

        // A contact the server's contact/updated event gives comes without its account; the
        // contact counts as added only once its account is stored too.
        @Override
        public boolean apply(final ContactStorage input) {
            return input.contains(contactID) && accountStorage.contains(contactID);
        }
        
        public ContactAddedPredicate(final AccountId contactID, final AccountStorage accountStorage) {
            this.contactID = contactID;
            this.accountStorage = accountStorage;
        }
        
    }


    /**
     * Sync adapter for this controller with custom onSynced logic.
     */
    private class ContactsSyncAdapterDelegate extends ContactsSyncAdapter {

        public ContactsSyncAdapterDelegate() {
            super(context, contactStorage, accountStorage);
        }

        /**
         * If contact requested us for auth then we automatically accept its request.
         */
        @Override
        protected void onContactsSynced() {
            for (final TContactEJ contactEJ : contactStorage) {
                // Only contacts with an incoming ask are handled; contacts that already have a
                // mutual subscription are skipped.
                if (contactEJ.getAsk() != TContactEJ.Ask.in)                        continue;
                if (contactEJ.getSubscription() == TContactEJ.Subscription.both)    continue;

                final TAccount account = accountStorage.get(contactEJ.getID());
                // A contact whose account is not in account storage is skipped; its request stays
                // pending until a later sync.
                if (account == null) continue;

                // The returned future is ignored, so a failed accept is not retried here.
                acceptAuthRequest(account);
            }
        }
    }




}
