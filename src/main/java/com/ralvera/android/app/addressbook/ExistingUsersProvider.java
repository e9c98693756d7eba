/*
 * Tracks which address book contact details belong to registered accounts by asking the server and
 * caching each answer by contact detail. On login a CoreHelper is created, which registers as a
 * sync adapter and as an account storage observer; logout destroys it, and after that server
 * requests fail or come back cancelled. Each sync clears the cache and queries again for every
 * address book item. Results go both to the shared account storage and to the queryResults map.
 * Observers of this provider are notified on login, on logout and on every account storage update.
 */
package com.ralvera.android.app.addressbook;

import com.ralvera.UserIdentifier;
import com.ralvera.OptionalUtils;
import com.ralvera.GeneralUtils;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.addressbook.impl.AndroidContact;
import com.ralvera.client.WiperClient;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.account.Exists;
import com.ralvera.core.protocol.request.account.FBExists;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TAddressBookRecord;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistingUsersProvider implements Observable<ExistingUsersProvider> {
    private static final Logger log = LoggerFactory.getLogger(ExistingUsersProvider.class);
    private final ObservableSupport<ExistingUsersProvider> observableSupport = new ObservableSupport<>(this);
    /**
     * Keyed by contact detail, an email or phone. It is cleared and filled from request callbacks
     * while other methods read it, hence the concurrent map. An entry whose account is absent
     * means the detail was queried and matched nobody.
     */
    private final Map<String, MatchResult> queryResults = Maps.newConcurrentMap();
    /**
     * Present only between login and logout; every server request goes through it.
     */
    private Optional<CoreHelper> coreHelper = Optional.absent();
    private final ContactAccountQueried contactAccountQueried = new ContactAccountQueried();
    private final AccountQueried accountQueried = new AccountQueried();
    private final AndroidAddressBook addressBook;

    public ExistingUsersProvider(AndroidAddressBook addressBook) {
        this.addressBook = addressBook;
    }

    /**
     * Finds the cached match, then looks up the same account id in account storage and prefers
     * that copy. It falls back to the cached account when there is no helper or storage has no
     * entry. Returns null for details never queried, or queried with no match.
     */
    public TAccountFull getUserAccount(String contactDetail) {
        TAccountFull matchedAccount = getLastQueriedUserAccount(contactDetail);
        return matchedAccount == null ? null : OptionalUtils.flatten(coreHelper.transform(GetAccount.of(matchedAccount.getID()))).or(matchedAccount);
    }

    private TAccountFull getLastQueriedUserAccount(String contactDetail) {
        MatchResult item = queryResults.get(contactDetail);
        return item == null ? null : item.getAccount().orNull();
    }

    /**
     * Details not yet queried read as false, the same as details that matched nobody.
     */
    public boolean isWiperUser(String contactDetail) {
        return getUserAccount(contactDetail) != null;
    }

    /**
     * Any helper from an earlier login is destroyed before being replaced, so its sync adapter
     * and storage observer are unregistered.
     */
    public void onWiperClientLoggedIn(WiperClient wiperClient) {
        if (coreHelper.isPresent()) { coreHelper.get().destroy(); }
        coreHelper = Optional.of(new CoreHelper(wiperClient, addressBook));
        notifyObservers();

    }

    /**
     * queryResults is not cleared here, so cached matches still answer getUserAccount after
     * logout.
     */
    public void onWiperClientLoggedOut(WiperClient wiperClient) {
        if (coreHelper.isPresent()) { coreHelper.get().destroy(); }
        coreHelper = Optional.absent();
        notifyObservers();
    }

    /**
     * A contact is skipped only when every one of its emails and phones is already cached. For
     * example, with emails a and b where only a is cached, the whole contact is sent again,
     * including a. A contact with no details counts as queried, because Iterables.all is true on
     * an empty set.
     */
    public ListenableFuture<Void> requestMissingAccounts(final List<AndroidContact> items) {
        List<AndroidContact> contactsNotQueried = ImmutableList.copyOf(Iterables.filter(items, Predicates.not(contactAccountQueried)));

        // When nothing is left to ask, the future is cancelled rather than completed, so callers
        // see "nothing to do" as a cancellation.
        return contactsNotQueried.isEmpty() ? Futures.<Void>immediateCancelledFuture() : updateExistence(contactsNotQueried);

    }

    /**
     * Cancelled when logged out or when the token is empty. Otherwise the future yields the
     * accounts found, which are also written to account storage.
     */
    public ListenableFuture<Iterable<TAccountFull>> requestWiperFriendsInFacebook(String fbToken) {
        return coreHelper.isPresent() && StringUtils.isNotEmpty(fbToken) ? coreHelper.get().updateFacebookExistence(fbToken) : Futures.<Iterable<TAccountFull>>immediateCancelledFuture();

    }

    /**
     * The supplier defers the conversion, so no work is done when offline.
     */
    public ListenableFuture<Void> updateExistenceOfItems(final List<AddressBookItem> items) {
        return updateExistence(new Supplier<List<UserIdentifier>>() {
            @Override
            public List<UserIdentifier> get() { return toUserID(items); }
        });
    }

    public ListenableFuture<Void> updateExistence(final List<AndroidContact> items) {
        return updateExistence(new Supplier<List<UserIdentifier>>() {
            @Override
            public List<UserIdentifier> get() { return toUserIdentifiers(items); }
        });
    }

    public ListenableFuture<Void> updateExistence(Supplier<List<UserIdentifier>> itemsSupplier) {
        // While logged out this fails at once, and the supplier is never called.
        return  coreHelper.isPresent() ? coreHelper.get().updateExistence(itemsSupplier.get()) : Futures.<Void>immediateFailedFuture(CodeStyle.stubException("Can't request items while offline"));
    }

    /**
     * Overwrites any earlier result for the same detail. The next sync clears it along with the
     * rest of the cache.
     */
    public void onUserJoined(TAddressBookRecord abRecord, TAccountFull account) {
        MatchResult matchResult = MatchResult.of(abRecord, account);
        queryResults.put(matchResult.getMatchedContactDetail(), matchResult);
    }





    /**
     * Expands each contact into one identifier per email and one per phone, each carrying the
     * contact's name. For example, 2 emails and 1 phone give 3 identifiers, and a contact with
     * neither gives none. The capacity is only a starting size; the list can grow past it.
     */
    private static List<UserIdentifier> toUserIdentifiers(List<AndroidContact> items) {
        List<UserIdentifier> result = Lists.newArrayListWithCapacity(items.size());
        for (AndroidContact input : items) {
            String name = input.getName();
            for (String email : input.getEmails()) { result.add(UserIdentifier.of(name, email, null)); }
            for (String phone : input.getPhones()) { result.add(UserIdentifier.of(name, null, phone)); }
        }
        return result;
    }

    /**
     * Same expansion as toUserIdentifiers, applied to address book items.
     */
    private static List<UserIdentifier> toUserID(List<AddressBookItem> items) {
        List<UserIdentifier> result = Lists.newArrayListWithCapacity(items.size());
        for (AddressBookItem input : items) {
            String name = input.getName();
            for (String email : input.getEmails()) { result.add(UserIdentifier.of(name, email, null)); }
            for (String phone : input.getPhones()) { result.add(UserIdentifier.of(name, null, phone)); }
        }
        return result;
    }




    @Override
    public void addObserver(Observer<? super ExistingUsersProvider> observer) { observableSupport.addObserver(observer); }

    @Override
    public void notifyObservers() { observableSupport.notifyObservers(); }

    @Override
    public int observersCount() { return observableSupport.observersCount(); }

    @Override
    public void removeObserver(Observer<? super ExistingUsersProvider> observer) { observableSupport.removeObserver(observer); }

    @Override
    public void removeObservers() { observableSupport.removeObservers(); }

    /**
     * Reads an account by id from the helper's storage and returns absent when it is missing, so
     * getUserAccount can fall back to the cached copy.
     */
    private static class GetAccount implements Function<CoreHelper, Optional<TAccountFull>> {
        private final AccountId accountID;

        @Override
        public Optional<TAccountFull> apply(CoreHelper input) { return Optional.fromNullable(input.getAccount(accountID)); }

        private GetAccount(AccountId accountID)  { this.accountID = accountID; }

        public static GetAccount of(AccountId accountID) { return new GetAccount(accountID); }
    }

    /**
     * A detail counts as queried once it has any cache entry, even one with no account.
     */
    private class AccountQueried implements Predicate<String>  {
        @Override
        public boolean apply(String input) { return queryResults.containsKey(input); }
    }

    private class ContactAccountQueried implements Predicate<AndroidContact> {
        @Override
        public boolean apply(AndroidContact input) { return Iterables.all(input.getEmailsAndPhones(), accountQueried); }
    }

    private static class ExtractItem implements Function<Exists.Item, TAccountFull> {
        /**
         * A shared stateless instance. The nulls it returns are dropped by Predicates.notNull
         * before storage.
         */
        private static final ExtractItem instance = new ExtractItem();
        @Override
        public TAccountFull apply (Exists.Item input) {
            TAccountFull account = null;

            // An item whose account can't be read is treated as having none
            try {
                account = input.getAccount();
            } catch (Exception ignored) {
            }

            return account;
        }
    }

    private static class ExtractFBItem implements Function<FBExists.Item, TAccountFull> {
        /**
         * Same handling as ExtractItem for Facebook items, except that it logs once per item it
         * converts.
         */
        private static final ExtractFBItem instance = new ExtractFBItem();
        @Override
        public TAccountFull apply (FBExists.Item input) {
            log.warn("Got FB Item");
            TAccountFull account = null;

            // An item whose account can't be read is treated as having none
            try {
                account = input.getAccount();
            } catch (Exception ignored) {
            }

            return account;
        }
    }

    /**
     * Lives for one login session. The constructor registers it with the sync manager for the API
     * resource and subscribes to account storage; destroy undoes both. A helper that is replaced
     * without destroy would stay registered.
     */
    private class CoreHelper extends AbstractSyncAdapter {
        private final  AccountStorageObserver observer = new AccountStorageObserver();
        private final  IdentifiersSupplier identifiersSupplier = new IdentifiersSupplier();
        private final WiperClient wiperClient;
        private final  AndroidAddressBook addressBook;
        private final AccountStorage accountStorage;

        public CoreHelper(WiperClient wiperClient, AndroidAddressBook addressBook) {
            // Sync work for this adapter runs on the client's callback executor.
            super(wiperClient.getContext().getCallbackExecutor());
            this.wiperClient = wiperClient;
            this.addressBook = addressBook;
            this.wiperClient.getContext().getSyncManager().addSyncAdapter(SyncManager.ResourceType.WiperApi, this);
            accountStorage = wiperClient.getAccountController().getAccountStorage();
            accountStorage.addObserver(observer);

        }

        public void destroy() {
            wiperClient.getContext().getSyncManager().removeSyncAdapter(SyncManager.ResourceType.WiperApi, this);
            accountStorage.removeObserver(observer);
        }

        public TAccountFull findAccount(String identifier) { return accountStorage.find(identifier); }

        public TAccountFull getAccount(final AccountId accountID) { return accountStorage.get(accountID); }

        public Map<String, TAccountFull> findAccounts(Set<String> identifiers) { return accountStorage.find(identifiers); }

        @Override
        protected ListenableFuture<Boolean> doSync() {
            // The cache is emptied before the new query. Until the response arrives, every detail
            // reads as not queried and isWiperUser returns false. If the request fails, the cache
            // stays empty.
            queryResults.clear();
            List<UserIdentifier> identifierList = identifiersSupplier.get();
            log.error("Sending friends request {} ", identifierList.size());

            // The sync reports true once the request completes. A failed or cancelled request
            // passes through Futures.transform unchanged.
            return Futures.transform(updateExistence(identifierList), Functions.constant(true));
        }

        public ListenableFuture<Void> updateExistence(List<UserIdentifier> identifiersList) {
            WiperApiConnection apiConnection = wiperClient.getContext().getWiperApiConnection();

            // Cancelled when the API is disconnected and completed at once for an empty list.
            // Otherwise a single Exists request carries all the identifiers plus the ISO code from
            // the context's supplier.
            return apiConnection.isConnected() ? identifiersList.isEmpty() ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid) :
                    Futures.transform(apiConnection.executeRequest(new Exists.Request(identifiersList, wiperClient.getContext().getIsoCodeSupplier().get())), new Function<Exists.Result, Void>() {
                            @Override
                            public Void apply(Exists.Result input) {
                                // Accounts that could not be read are dropped, and the rest are
                                // stored before the cache is updated.
                                Iterable<TAccountFull> updates = Iterables.filter(Iterables.transform(input.getData(), ExtractItem.instance), Predicates.notNull());
                                accountStorage.putUpdates(updates);
                                int matchesCount = 0;
                                // Every identifier in the data map gets a cache entry, matched or
                                // not. That entry is what marks its detail as queried for
                                // requestMissingAccounts.
                                for (Map.Entry<UserIdentifier, Exists.Item> entry : input.getDataMap().entrySet()) {
                                    MatchResult matchResult = MatchResult.of(entry);
                                    queryResults.put(entry.getKey().getContact(), matchResult);
                                    // Counts only identifiers that matched an account, for the log
                                    // line.
                                    matchesCount+=  matchResult.getAccount().isPresent() ? 1 : 0;
                                }
                                log.error("found {} friends in wiper ", matchesCount);
                                return GeneralUtils.nullVoid;
                            }
                    }) : Futures.<Void>immediateCancelledFuture();
        }

        public ListenableFuture<Iterable<TAccountFull>> updateFacebookExistence(String fbToken) {
            // This repeats the caller's token check, so a direct call with an empty token is also
            // cancelled.
            if(StringUtils.isNotEmpty(fbToken))
            {
                WiperApiConnection apiConnection = wiperClient.getContext().getWiperApiConnection();

                return apiConnection.isConnected() ? Futures.transform(apiConnection.executeRequest(new FBExists.Request(fbToken)), new Function<FBExists.Result, Iterable<TAccountFull>>() {
                    @Override
                    public Iterable<TAccountFull> apply(FBExists.Result input) {
                        // Iterables.filter and transform return lazy views. Each time the caller
                        // iterates the returned iterable, the extraction and its log line run
                        // again over the result data.
                        Iterable<TAccountFull> updates = Iterables.filter(Iterables.transform(input.getData(), ExtractFBItem.instance), Predicates.notNull());
                        log.warn("Got FB exists result: {} " ,input.getData().size());
                        accountStorage.putUpdates(updates);

                        return updates;
                    }
                }) : Futures.<Iterable<TAccountFull>>immediateCancelledFuture();
            }
            else
              return Futures.<Iterable<TAccountFull>>immediateCancelledFuture();
        }

        private class IdentifiersSupplier implements Supplier<List<UserIdentifier>> {
            @Override
            public List<UserIdentifier> get() {
                // Reads the address book items at sync time, so each sync uses the current items.
                return toUserID(addressBook.getItems());
            }

        }

        private class AccountStorageObserver implements Observer<AccountStorage> {
            @Override
            public void handleUpdate(AccountStorage updatedObject) {
                // Forwards every account storage change to this provider's own observers.
                ExistingUsersProvider.this.notifyObservers();
            }
        }
    }
}
