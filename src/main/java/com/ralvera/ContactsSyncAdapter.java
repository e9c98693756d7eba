/*
 * Loads contacts and their accounts from the server API, stores them in the contact list and
 * account cache, and sets presence from each contact's last activity. doSync requests every
 * contact with its account and marks the state Synchronizing; SyncResultHandler then caches the
 * accounts, puts the contacts, updates presence and calls the onContactsSynced hook, and success
 * or failure sets Synchronized or Failed. syncContact reads a single contact, with or without its
 * account, through an operation cache keyed by id and flag, and ContactResultHandler stores each
 * answer.
 */
package com.ralvera;

import com.ralvera.core.SyncState;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TLastActivity;

import java.util.Iterator;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsSyncAdapter extends AbstractSyncAdapter implements SyncStateObservable {

    private static final Logger LOG = LoggerFactory.getLogger(ContactsSyncAdapter.class);

    private final WiperClientApi client;
    final ContactList contactList;
    private final AccountCache accounts;
    private final PresenceUpdater presenceUpdater;
    private final ContactResultHandler resultHandler = new ContactResultHandler();
    private final SyncResultHandler syncResultHandler = new SyncResultHandler();
    /**
     * Keyed by account id and whether the account is wanted; ContactLoadFunction starts the load
     * for a key.
     */
    private final OperationRegistry<TContactEJ, ListenableFuture<TContactEJ>, Pair<AccountId, Boolean>> contactOperations =
        OperationRegistry.create(new ContactLoadFunction());

    private final ContactFromResult contactFromResult = new ContactFromResult();
    /** The state of the contact list's sync, for the screens. */
    private final SyncStateHolder state = new SyncStateHolder();

    public ContactsSyncAdapter(WiperClientApi client, ContactList contactList, AccountCache accounts, PresenceTable presence) {
        // The callback executor goes to the base class; syncContact runs its loads on the
        // background executor instead.
        super(Preconditions.checkNotNull(client).getCallbackExecutor());
        this.client = client;
        this.contactList = Preconditions.checkNotNull(contactList);
        this.accounts = Preconditions.checkNotNull(accounts);
        presenceUpdater = new PresenceUpdater(Preconditions.checkNotNull(presence));
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        SelectContacts.SelectRequestWithAccounts request = SelectContacts.requestWithAccounts();
        // Set before the request goes out, so listeners see Synchronizing while it runs.
        state.setState(SyncState.Synchronizing);
        final ListenableFuture<Boolean> result = Futures.transform(client.getWiperApiConnection().executeRequest(request), syncResultHandler);
        Futures.addCallback(result, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean synced) {
                // SyncResultHandler only ever returns true, so any success counts as synchronized.
                state.setState(SyncState.Synchronized);
            }

            @Override
            public void onFailure(final Throwable t) {
                // Also reached when storing the result throws, since the handler runs inside the
                // transform.
                state.setState(SyncState.Failed);
            }
        });
        return result;
    }

    @Override
    public final void addListener(final SyncState.StateListener listener) {
        state.addListener(listener);
    }

    @Override
    public final void removeListener(final SyncState.StateListener listener) {
        state.removeListener(listener);
    }

    @Override
    public final SyncState getState() {
        return state.getState();
    }

    public final ListenableFuture<TContactEJ> syncContact(AccountId accountId, boolean withAccount) {
        // Goes through the operation cache keyed by id and account flag, so matching loads can
        // share one request. One already in flight may have been answered before the news that asks
        // again (a roster push), so this load starts once that one is stored: the answer stored last
        // is not older than the news.
        Pair<AccountId, Boolean> key = Pair.of(accountId, withAccount);
        // whenAllComplete waits for the earlier load whether it succeeded or failed; with none in
        // flight the set is empty and the load starts at once on the background executor.
        ListenableFuture<ListenableFuture<TContactEJ>> future =
                com.google.common.util.concurrent.Futures.whenAllComplete(Optional.fromNullable(contactOperations.operations.snapshot.get(key)).asSet()).call(
                        FunctionCombinators.deferredApply(contactOperations.keyFunction, key), client.getBackgroundExecutor());
        return Futures.unwrap(future);
    }

    /**
     * Hook for subclasses, called after a full sync has stored accounts, contacts and presence and
     * before the sync reports success; empty here.
     */
    protected void onContactsSynced() {
    }

    @Override
    public String toString() {
        return "ContactsSyncAdapter";
    }

    final class ContactLoadFunction implements Function<Pair<AccountId, Boolean>, ListenableFuture<TContactEJ>> {
        private ContactLoadFunction() {
        }

        @Override
        public final ListenableFuture<TContactEJ> apply(Pair<AccountId, Boolean> pair) {
            // The pair's right side is the account flag: true asks for the contact with its
            // account, false for the contact alone.
            if (pair.getRight()) {
                return Futures.transform(
                        client.getWiperApiConnection().executeRequest(new ReadContact.RequestWithAccounts(pair.getLeft())), resultHandler);
            } else {
                return Futures.transform(
                        client.getWiperApiConnection().executeRequest(new ReadContact.Request(pair.getLeft())), resultHandler);
            }
        }
    }

    /**
     * Picks the account out of each sync result, for the account cache.
     */
    static final class ContactFromResult implements Function<ContactWithAccount, TAccountFull> {
        private ContactFromResult() {
        }

        @Override
        public final TAccountFull apply(ContactWithAccount input) {
            return input.account;
        }
    }

    final class ContactResultHandler implements Function<CommandResult, TContactEJ> {
        private ContactResultHandler() {
        }

        @Override
        public final TContactEJ apply(CommandResult result) {
            TContactEJ contact;
            if (result instanceof ReadContact.ResultWithAccount) {
                ContactWithAccount withAccount = ((ReadContact.ResultWithAccount) result).getContact();
                contact = withAccount;
                TAccountFull account = withAccount.account;
                // The account is cached before the contact is stored below, so views that need
                // both find the account when the contact appears.
                accounts.putAccount(account.getID(), account);
                LOG.debug("update presence from last activity: {}", withAccount.getLastActivity());
                // Guava's transform refuses the updater's null (Void) result: applied through asSet.
                for (TLastActivity activity : withAccount.getLastActivity().asSet()) {
                    presenceUpdater.apply2(activity, withAccount.account.getJID());
                }
            } else if (result instanceof ReadContact.Result) {
                contact = ((ReadContact.Result) result).getContact();
            } else {
                // Any other result type fails the load's future.
                throw new IllegalArgumentException("Don't know how to handle result " + result);
            }

            // Goes through the list's addValue, so it merges into any held contact.
            contactList.addValue(contact);
            return contact;
        }
    }

    /**
     * Stores presence only for offline, away and autoaway; other values change nothing. The server
     * time is converted to local time, and away and autoaway both become Away.
     */
    static final class PresenceUpdater implements BinaryFunction<TLastActivity, String, Void> {
        private final PresenceTable presence;

        public PresenceUpdater(PresenceTable presence) {
            this.presence = presence;
        }

        @Override
        public final Void apply2(final TLastActivity activity, String jid) {
            switch (activity.presence) {
                case offline:
                case away:
                case autoaway:
                    UnixTime timestamp = UnixTime.ofMillis(presence.converter.clock.toLocalTime(activity.time.millis));
                    InstancePresence.Builder builder = InstancePresence.builder();
                    builder.timestamp = timestamp;
                    builder.type = activity.presence == TLastActivity.Presence.offline
                            ? InstancePresence.Type.Offline : InstancePresence.Type.Away;
                    builder.customStatus = activity.customStatus;
                    presence.storePresence(jid, builder.build());
                    break;
                default:
                    break;
            }
            return GeneralUtils.nullVoid;
        }
    }

    final class SyncResultHandler implements Function<SelectContacts.ResultWithAccounts, Boolean> {
        private SyncResultHandler() {
        }

        @Override
        public final Boolean apply(SelectContacts.ResultWithAccounts result) {
            // Accounts first, then contacts, for the same reason as in ContactResultHandler;
            // contacts are filtered by type, as each ContactWithAccount is a TContactEJ.
            accounts.updateAll(CollectionUtils.transform(result.getData(), contactFromResult));
            contactList.putAll(Iterables.filter(result.getData(), TContactEJ.class));
            Iterator contactItr = result.getData().iterator();

            while (contactItr.hasNext()) {
                // Every element is taken to be a ContactWithAccount, as the accounts step above
                // also reads each one's account.
                ContactWithAccount contact = (ContactWithAccount) contactItr.next();
                LOG.debug("update presence from last activity: {}", contact.getLastActivity());
                for (TLastActivity activity : contact.getLastActivity().asSet()) {
                    presenceUpdater.apply2(activity, contact.account.getJID());
                }
            }

            ContactsSyncAdapter.this.onContactsSynced();
            return true;
        }
    }
}
