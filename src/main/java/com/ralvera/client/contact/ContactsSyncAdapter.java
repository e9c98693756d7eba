/*
 * Keeps the local contact list in step with the server, writing results into ContactStorage and
 * AccountStorage. doSync asks for every contact with its account; SyncResultConsumer stores the
 * accounts, overwrites the contact storage, then calls the onContactsSynced hook that subclasses
 * override. fetchContact reads one contact and keeps at most one pending request per contact id in
 * pendingFetches, so overlapping callers share the same future. FetchResultConsumer stores the
 * account when the result carries one, then hands the contact to handleFetchedContact.
 */
package com.ralvera.client.contact;

import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.contact.ReadContact;
import com.ralvera.core.protocol.request.contact.SelectContacts;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TContactEJWithAccount;
import com.ralvera.utils.CodeStyle;

import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses extend behaviour through onContactsSynced and handleFetchedContact;
 * ContactsController builds two instances over the same two storages.
 */
public class ContactsSyncAdapter extends AbstractSyncAdapter {

	private static final Logger log = LoggerFactory.getLogger(ContactsSyncAdapter.class);

	/*
	 * Single instances of the following stateless functions
	 */
    private final FetchResultConsumer fetchResultConsumer = new FetchResultConsumer();
    private final SyncResultConsumer syncResultConsumer = new SyncResultConsumer();

    /**
     * Guarded by its own monitor; an entry lives from the start of a fetch until its future
     * completes, whether it succeeds or fails.
     */
    private final Map<AccountId, ListenableFuture<TContactEJ>> pendingFetches = Maps.newHashMap();

    private final GetAccount getAccount = new GetAccount();
    private final WiperClientContext context;
    private final ContactStorage contactStorage;
    private final AccountStorage accountStorage;



    public ContactsSyncAdapter(final WiperClientContext context, final ContactStorage contactStorage, final AccountStorage accountStorage) {
        // The context is checked inside the super call because that call must come first and
        // already dereferences it; the assignment below reuses the checked value.
        super(Validate.notNull(context).getCallbackExecutor());
        this.context = context;
        
        this.contactStorage = Validate.notNull(contactStorage);
        this.accountStorage = Validate.notNull(accountStorage);
    }



    @Override
    protected ListenableFuture<Boolean> doSync() {
        final SelectContacts.RequestWithAccounts request = SelectContacts.requestWithAccounts();

        final ListenableFuture<SelectContacts.ResultWithAccounts> contactsFromServer = context.getWiperApiConnection().executeRequest(request);
        // If the request fails, the transform never runs, so neither storage changes and the
        // returned future fails with the same error.
        return Futures.transform(contactsFromServer, syncResultConsumer);
    }


    /**
     * Fetch individual contact from server.
     * If a fetch for this contact is still pending then return it instead of creating new request.
     *
     * @param id Id of contact which will be requested from server
     * @param includeAccount If {@code true} account for contact will also be requested
     */
    public ListenableFuture<TContactEJ> fetchContact(final AccountId id, final boolean includeAccount) {
        synchronized (pendingFetches) {
            ListenableFuture<TContactEJ> fetchResult = pendingFetches.get(id);

            // An existing entry is returned whatever includeAccount is, so a call asking for the
            // account while a plain fetch is pending gets that plain fetch, and no account is
            // stored.
            if (fetchResult == null) { // no current fetch observer

                final Executor callbackExecutor = getCallbackExecutor();

                if (includeAccount) {
                    final ReadContact.RequestWithAccount request = new ReadContact.RequestWithAccount(id);
                    // Storage writes happen inside the transform, so they are done before the
                    // returned future completes.
                    fetchResult = Futures.transform(context.getWiperApiConnection().executeRequest(request), fetchResultConsumer);
                } else {
                    fetchResult = Futures.transform(context.getWiperApiConnection().executeRequest(new ReadContact.Request(id)), fetchResultConsumer);
                }

                final Runnable removeFutureTask = new Runnable() {
                    @Override
                    public void run() {
                        // Removes the entry on completion, success or failure, so a later call
                        // starts a new request. This runs on the callback executor and takes the
                        // pendingFetches lock.
                        synchronized (pendingFetches) {
                            pendingFetches.remove(id);
                        }
                    }
                };
                // Added before the listener is attached, so the removal always follows the put,
                // even if the future has already completed.
                pendingFetches.put(id, fetchResult);

                // Cleanup is attached after the put, so it removes this entry even if the request
                // has already finished.
                fetchResult.addListener(removeFutureTask, callbackExecutor);
            }

            return fetchResult;
        }
    }


    /*
     * Utility methods for subclasses
     */
    protected TContactEJ handleFetchedContact(final TContactEJ contact) {
        contactStorage.put(contact);
        // Returns the same instance so it can serve directly as the value of the fetch future.
        return contact;
    }


    /**
     * Called after contacts synced from server.
     */
    protected void onContactsSynced() {
        // Default hook does nothing; it runs only after a successful full sync has updated both
        // storages.
        CodeStyle.noop();
    }



    /*
     * Accessors
     */
    protected AccountStorage getAccountStorage() { return accountStorage; }
    protected ContactStorage getContactStorage() { return contactStorage; }



    /*
	 * Stateless service functions
	 */
    private static class GetAccount implements Function<TContactEJWithAccount, TAccountFull> {

        @Override
        public TAccountFull apply(final TContactEJWithAccount input) {
            return input.getAccount();
        }

    }


    private class FetchResultConsumer implements Function<CommandResult, TContactEJ> {

        @Override
        public TContactEJ apply(final CommandResult input) {
            final TContactEJ contact = getContact(input);
            return handleFetchedContact(contact);
        }

        private TContactEJ getContact(final CommandResult result) {
            final TContactEJ contact;

            // A result of neither type makes the fetch future fail with IllegalArgumentException.
            if (result instanceof ReadContact.ResultWithAccount) {
                final ReadContact.ResultWithAccount withAccount = (ReadContact.ResultWithAccount) result;
                final TContactEJWithAccount contactWithAccount = withAccount.getContact();
                contact = contactWithAccount;

                final TAccountFull account = contactWithAccount.getAccount() ;
                // The account is stored before handleFetchedContact puts the contact, so a check
                // that needs both, such as ContactAddedPredicate, sees the account no later than
                // the contact.
                accountStorage.putUpdate(account.getID(), account);
            } else if (result instanceof ReadContact.Result) {
                contact = ((ReadContact.Result) result).getContact();
            } else
                throw new IllegalArgumentException("Don't know how to handle result " + result);

            return contact;
        }

    }


    private class SyncResultConsumer implements Function<SelectContacts.ResultWithAccounts, Boolean> {

        /**
         * Accounts are written before contacts, and the hook runs last, so code reacting to the
         * contact overwrite or the hook finds the matching accounts already stored.
         */
        @Override
        public Boolean apply(final SelectContacts.ResultWithAccounts input) {
            // Update account storage
            accountStorage.putUpdates(Iterables.transform(input.getData(), getAccount));

            // Update contacts storage
            contactStorage.overwrite(Iterables.filter(input.getData(), TContactEJ.class));
            onContactsSynced();
            
            // Always true here; a failed sync shows up as a failed future rather than false.
            return true;
        }

    }


}
