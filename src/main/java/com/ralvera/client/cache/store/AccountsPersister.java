/*
 * Combines a full-account store and a user-account store into one Persister<TAccountFull>, each
 * store either supplied directly or built from an ORMLite DAO supplier. Restoring reads both
 * stores and merges them by account ID in a hash map, so the result holds at most one account per
 * ID and has no fixed order. Writes, updates, removals and cleanup go to both stores. The
 * full-account store is called first in every case except remove, where the user-account store
 * goes first.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.struct.TAccountFull;
import com.j256.ormlite.dao.Dao;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ORMLitePersister
 */
public class AccountsPersister
            implements Persister<TAccountFull> {
	
	/**
	 * Each supplier is wrapped by ORMLitePersister.create, so both stores read and write through
	 * whatever DAOs the suppliers return.
	 */
	public AccountsPersister(Supplier<? extends Dao<TAccountFull, AccountId>> accountFullDaoSupplier, 
                             Supplier<? extends Dao<TAccountFull, AccountId>> userAccountDaoSupplier) {
		this(ORMLitePersister.create(accountFullDaoSupplier), 
		     ORMLitePersister.create(userAccountDaoSupplier));
	}
	
	/**
	 * Validate.notNull throws NullPointerException for a null store, so construction fails before
	 * any call can reach a missing store.
	 */
	public AccountsPersister(Persister<TAccountFull> accountFullStore,
                             Persister<TAccountFull> userAccountStore) {
		this.accountFullStore = Validate.notNull(accountFullStore);
		this.userAccountStore = Validate.notNull(userAccountStore);
	}
	
	/** @see {@link Persister#restore()} */
	@Override public Iterable<TAccountFull> restore() {
		// Keyed by getID(), so duplicates within one store also collapse to the last one iterated.
		// Example: the full store yields A and B, the user store yields B' and C; the map ends as
		// A, B', C.
		Map<AccountId, TAccountFull> uniqueResultMap = Maps.newHashMap();
		
		for (TAccountFull account : accountFullStore.restore()) {
			uniqueResultMap.put(account.getID(), account);
		}
		
		/* User accounts replace full accounts with the same ID */
		for (TAccountFull account : userAccountStore.restore()) {
			// A TAccountFull restored here replaces any full account already put in the map under
			// the same ID.
			uniqueResultMap.put(account.getID(), account);
		}
		
		// Formats the whole map, so every restored account is rendered when debug logging is on.
		log.debug("Restored accounts: {}", uniqueResultMap);
		
		// values() is a view of this local map; accounts come out in hash order, not in the order
		// either store returned them.
		return uniqueResultMap.values();
	}
	
	@Override public void overwrite(Iterable<? extends TAccountFull> data) {
		// Data is split by runtime type: TAccountFull instances go to the user-account store,
		// everything else to the full-account store.
		Iterable<TAccountFull> userAccounts = Iterables.filter(data, TAccountFull.class);
		// Iterables.filter returns lazy views, so data is walked again each time a store iterates
		// a view and must be iterable more than once.
		Iterable<? extends TAccountFull> fullAccounts = Iterables.filter(data, 
				Predicates.not(Predicates.instanceOf(TAccountFull.class)));
		
		// If this first call throws, the user-account store is not touched.
		accountFullStore.overwrite(fullAccounts);
		userAccountStore.overwrite(userAccounts);
	}

	@Override public void putUpdate(Iterable<? extends TAccountFull> data) {
		Iterable<TAccountFull> userAccounts = Iterables.filter(data, TAccountFull.class);
		Iterable<? extends TAccountFull> fullAccounts = Iterables.filter(data, 
				Predicates.not(Predicates.instanceOf(TAccountFull.class)));
		
		accountFullStore.putUpdate(fullAccounts);
		userAccountStore.putUpdate(userAccounts);
	}

	/**
	 * Unlike the writes, the user-account store is handled first, and the full-account store
	 * receives the unfiltered data, so every item is offered to it.
	 */
	@Override public void remove(Iterable<? extends TAccountFull> data) {
		Iterable<TAccountFull> userAccounts = Iterables.filter(data, TAccountFull.class);
		userAccountStore.remove(userAccounts);
		accountFullStore.remove(data);
	}

	/**
	 * An exception from the full-account cleanup skips the user-account cleanup.
	 */
	@Override public void cleanup() {
		accountFullStore.cleanup();
		userAccountStore.cleanup();
	}
	
	private static final Logger log = LoggerFactory.getLogger(AccountsPersister.class);

	private final Persister<TAccountFull> accountFullStore;
	private final Persister<TAccountFull> userAccountStore;
}
