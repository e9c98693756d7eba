/*
 * Stores accounts in two tables: each TAccountFull that is a UserAccount goes to the user account
 * persister, and every other account goes to the plain account persister. Reads merge both tables
 * by account id, and writes split their input by runtime type before passing each part on.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.core.struct.TAccountFull;

public class AccountStore implements Persister<TAccountFull> {

	private static final Logger log = LoggerFactory.getLogger(AccountStore.class);

	private final Persister<TAccountFull> accountPersister;
	private final Persister<UserAccount> userAccountPersister;

	public AccountStore(Supplier<? extends Dao<TAccountFull, AccountId>> accountDao,
			Supplier<? extends Dao<UserAccount, AccountId>> userAccountDao) {

		this(CachePersister.create(accountDao), CachePersister.create(userAccountDao));
	}

	private AccountStore(Persister<TAccountFull> accountPersister, Persister<UserAccount> userAccountPersister) {
		this.accountPersister = checkNotNull(accountPersister);
		this.userAccountPersister = checkNotNull(userAccountPersister);
	}
	
	@Override
	public final Iterable<TAccountFull> readAll() {
		Map<AccountId, TAccountFull> rv = Maps.newHashMap();
		
		Iterable<TAccountFull> accounts = this.accountPersister.readAll();
		for(TAccountFull account : accounts) {
			rv.put(account.getID(), account);
		}
		
		// Keyed by id, so an account present in both tables appears once. User accounts are put
		// second, so a UserAccount replaces a plain account with the same id.
		Iterable<UserAccount> userAccounts = this.userAccountPersister.readAll();
		for(TAccountFull account : userAccounts) {
			rv.put(account.getID(), account);
		}

		log.debug("Restored accounts: {}", rv);
		// A values view of a HashMap, so the order is unspecified.
		return rv.values();
	}

	@Override
	public final void replaceAll(Iterable<? extends TAccountFull> storedObjects) {
		final Iterable<UserAccount> userAccounts = CollectionUtils.filterByType(storedObjects, UserAccount.class);
		// Every element that is not a UserAccount. Together with the type filter above, the two
		// parts cover the input without overlap.
		final Iterable<? extends TAccountFull> accounts = CollectionUtils.filter(storedObjects, Predicates.not(Predicates.instanceOf(UserAccount.class)));
		this.accountPersister.replaceAll(accounts);
		this.userAccountPersister.replaceAll(userAccounts);
	}

	@Override
	public final void clear() {
		this.accountPersister.clear();
		this.userAccountPersister.clear();
	}

	@Override
	public final void createOrUpdate(final Iterable<? extends TAccountFull> storedObject) {
		final Iterable<UserAccount> userAccounts = CollectionUtils.filterByType(storedObject, UserAccount.class);
		final Iterable<? extends TAccountFull> accounts = CollectionUtils.filter(storedObject, Predicates.not(Predicates.instanceOf(UserAccount.class)));
		this.accountPersister.createOrUpdate(accounts);
		this.userAccountPersister.createOrUpdate(userAccounts);
	}

	@Override
	public final void delete(Iterable<? extends TAccountFull> storedObjects) {
		final Iterable<UserAccount> userAccounts = CollectionUtils.filterByType(storedObjects, UserAccount.class);
		this.userAccountPersister.delete(userAccounts);
		// Unlike the other writes, delete passes the whole input to the account persister, user
		// accounts included, after the user accounts have been deleted from their own table.
		this.accountPersister.delete(storedObjects);
	}
}
