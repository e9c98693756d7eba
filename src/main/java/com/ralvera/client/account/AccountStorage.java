/*
 * Keeps the client's accounts in a persistent update store taken from the cache. After every
 * content change it rebuilds a lookup map from each account's email, phone and Facebook ID, so
 * callers can find an account by any of those strings. Observers added here are notified through
 * the storage's own ObservableSupport, with this storage as the source.
 */
package com.ralvera.client.account;

import com.ralvera.AccountId;
import com.google.common.collect.Maps;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.PersistentUpdateStorage;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AccountStorage extends PersistentUpdateStorage<AccountStorage, AccountId, TAccountFull> {
    private final ObservableSupport<AccountStorage> observableSupport = new ObservableSupport<AccountStorage>(this);
    /**
     * All stored accounts mapped by email address, phone number and Facebook ID
     */
    private Map<String, TAccountFull> accountByIdentifier = Collections.emptyMap();

    protected AccountStorage(final Cache cache) {
        super(cache.getAccountStore());
        cache.addListener(this);
    }

    public Map<String, TAccountFull> find(final Set<String> contacts) {
        Map<String, TAccountFull> result = Maps.newHashMap();
        for (String contact : contacts) {
            result.put(contact, find(contact));
        }

        return result;
    }

    public TAccountFull find(final String contact) {
        return accountByIdentifier.get(contact);
    }

    @Override
    public void put(final TAccountFull account) {
        put(Collections.singleton(account));
    }

    @Override
    protected final void onContentChanged() {
        accountByIdentifier = buildIdentifierMap(contents.values());
        super.onContentChanged();
    }

    /**
     * For cases when an account update is received without id.
     *
     * @param id ID of an account
     */
    public void putUpdate(final AccountId id, final TAccountFull update) {
        // An ID already on the update wins over the given one; a missing ID is filled in before
        // the merge.
        if (update.getID() == null) {
            update.setID(id);
        }

        putUpdate(update);
    }

    /**
     * One account can sit under up to three keys, and blank values are skipped. When two accounts
     * share a value, the one iterated later overwrites the earlier: two accounts with phone "555"
     * leave only the second under "555".
     */
    private static Map<String, TAccountFull> buildIdentifierMap(final Collection<TAccountFull> accounts) {
        Map<String, TAccountFull> accountMap = Maps.newHashMapWithExpectedSize(accounts.size());
        for (TAccountFull account : accounts) {
            String email = account.getEmail();
            if (StringUtils.isNotBlank(email)) {
                accountMap.put(email, account);
            }

            String phone = account.getPhone();
            if (StringUtils.isNotBlank(phone)) {
                accountMap.put(phone, account);
            }

            String socialID = account.getFacebookId();
            if (StringUtils.isNotBlank(socialID)) {
                accountMap.put(socialID, account);
            }
        }

        return accountMap;
    }

    @Override
    public void addObserver(final Observer<? super AccountStorage> observer) {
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
    public void removeObserver(final Observer<? super AccountStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
