/*
 * Keeps accounts from the client store's account cache, plus a lookup index over them. Writes go
 * through putAccount or updateAll into the base cache's addAll; updateAll first merges each update
 * into the account held under the same id. Each time onChanged runs, it rebuilds accountIndex from
 * every held account, keyed by e-mail, phone and Facebook id, and only then calls the base
 * onChanged. Observer calls are forwarded to one ObservableValue that wraps this cache.
 */
package com.ralvera;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import com.ralvera.utils.observers.Observer;
import com.ralvera.core.struct.TAccountFull;

public final class AccountCache extends AbstractPersistentCache {
	private final ObservableValue<AccountCache> observable = new ObservableValue<AccountCache>(this);

	/**
	 * Starts empty and is replaced as a whole by onChanged, never changed in place.
	 */
	public Map<String, TAccountFull> accountIndex = Collections.emptyMap();

	protected AccountCache(ClientStore clientStore) {
		super(clientStore.getAccounts());
		clientStore.registerListener(this);
	}

	public final TAccountFull getAccountByKey(AccountId id) {
		return (TAccountFull) super.get(id);
	}

	@Override public final void addValue(Identifiable value) {
		// Goes straight to addAll through putAccount(TAccountFull), without the merge that
		// putAccount(AccountId, TAccountFull) applies.
		putAccount((TAccountFull) value);
	}

	public final void putAccount(TAccountFull account) {
		addAll(Collections.singleton(account));
	}

	public final void putAccount(AccountId id, TAccountFull account) {
		// An id already set on the account is kept, even if it differs from id.
		if(account.getID() == null) {
			account.setID(id);
		}

		updateAll(Collections.singleton(account));
	}

	/**
	 * Merges each account into the one held under its id (TAccountFull.mergeUpdate: a field the
	 * update lacks keeps its value, as a contact's account comes without the e-mail and phone the
	 * address book matched it by).
	 */
	public final void updateAll(Iterable<TAccountFull> updates) {
		// Every update is looked up before the single addAll call, so two updates with the same id
		// in one batch each merge with the same held account, not with each other.
		final List<TAccountFull> merged = new ArrayList<TAccountFull>();
		for (TAccountFull update : updates) {
			final TAccountFull held = getAccountByKey(update.getID());
			merged.add(held == null ? update : held.mergeUpdate(update));
		}
		addAll(merged);
	}

	public final Identifiable getUnchecked(Object key) {
		return getAccountByKey((AccountId) key);
	}

	/** Rebuilds the index of accounts by e-mail, phone and Facebook id */
	@Override protected final void onChanged() {
		final Collection<TAccountFull> accounts = map.values();
		final Map<String, TAccountFull> indexBuilder = Maps.newHashMapWithExpectedSize(accounts.size());
		for(TAccountFull account : accounts) {
			final String email = account.getEmail();
			// One map holds all three kinds of key, so when two accounts share a key, the one
			// iterated later wins.
			if(StringUtils2.hasText(email)) {
				indexBuilder.put(email, account);
			}
			final String phone = account.getPhone();
			if(StringUtils2.hasText(phone)) {
				indexBuilder.put(phone, account);
			}
			final String facebookId = account.getFacebookId();
			if(StringUtils2.hasText(facebookId)) {
				indexBuilder.put(facebookId, account);
			}
		}

		this.accountIndex = indexBuilder;
		super.onChanged();
	}

	public final Mergeable lookup(Object key) {
		return getAccountByKey((AccountId) key);
	}

	@Override public final void notifyObservers() {
		observable.notifyObservers();
	}

	@Override public final boolean addObserver(Observer o) {
		return observable.addObserver(o);
	}

	@Override public final boolean removeObserver(Observer o) {
		return observable.removeObserver(o);
	}
}
