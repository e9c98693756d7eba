/*
 * Loads and caches user accounts. The constructor builds one AccountCache on the client store and
 * a UserAccountHolder over it, then subscribes an AccountEventHandler so server events keep the
 * cache current. getAccount reads only the cache. findAccount falls back to loadAccounts on a
 * miss, which sends a SelectAccountsRequest, rejects an empty answer and merges each returned
 * account into the cache. find sends a single lookup request and maps its result through
 * AccountExtractor without caching it.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.ExistsCommands.AccountResponse;
import com.ralvera.ExistsCommands.ExistsResult;
import com.ralvera.SelectAccountRequests.SelectAccountsRequest;
import com.ralvera.SelectAccountRequests.SelectAccountsResult;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.struct.TAccount;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.util.concurrent.ListeningExecutorService;

public class AccountManager2 {
    private static final Logger LOG = LoggerFactory.getLogger(AccountManager2.class);

	public final com.ralvera.AccountCache accountCache;
    public final WiperClientApi api;

    public final UserAccountHolder accountHolder;

	private final class AccountStoreFunction implements Function<List<TAccount>, List<TAccount>> {
		@Override public final List<TAccount> apply(List<TAccount> accounts) {
			for(TAccount acc: accounts) {
                // putAccount(id, account) merges with any account already held under that id, so
                // fields the loaded account lacks keep their cached values.
                accountCache.putAccount(acc.getID(), TAccountFull.create(acc));
			}

			// The same list is passed on unchanged, so loadAccounts completes with the server's
			// accounts rather than the merged ones.
			return accounts;
		}
	}

	public static final class EntryToAccount implements Function<Map.Entry<String, String>, UserIdentifier> {
		@Override public final UserIdentifier apply(Map.Entry<String, String> arg) {
			final String address = arg.getKey();
			final String name = arg.getValue();
			// The entry key is the address and the value is the name. An address containing '@'
			// goes in the second argument, and any other address goes in the third. E.g. key
			// "12345" with value "Bob" gives UserIdentifier.of("Bob", null, "12345").
			return address.contains("@") ? UserIdentifier.of(name, address, null) : UserIdentifier.of(name, null, address);
		}
	}

	private final EntryToAccount entryToAccount = new EntryToAccount();

	private final class AccountListFunction implements Function<ExistsResult, Void> {
		private Void storeAccounts(ExistsResult result) {
			for(AccountResponse response : result.getData()) {
				try {
					final UserAccount account = response.getAccount();
					accountCache.putAccount(account.getID(), account);
				} catch (WiperApiException ignored) {}
			}

			return GeneralUtils.nullVoid;
		}

		@Override public final Void apply(ExistsResult input) {
			return storeAccounts(input);
		}

	}

	private final AccountListFunction accountListFunction = new AccountListFunction();

	/** Transforms result of load account request */
	private static final class AccountCacheFunction implements Function<SelectAccountsResult, List<TAccount>> {
		@Override public final List<TAccount> apply(SelectAccountsResult result) {
			final List<TAccount> accounts = result.getData();
			// A null or empty list throws here, so AccountStoreFunction never stores anything for
			// it.
			if(accounts == null || accounts.isEmpty()) {
				throw new IllegalArgumentException("No such user");
			}

			return accounts;
		}
	}

	private static final AccountCacheFunction ACCOUNT_CACHE_FUNCTION = new AccountCacheFunction();
	private final AccountStoreFunction accountStoreFunction = new AccountStoreFunction();

	public AccountManager2(WiperClientApi api, Optional<com.ralvera.ContactResolver> resolver) {
        this.api = Preconditions.checkNotNull(api);

        this.accountCache = new AccountCache(api.getClientStore());

        this.accountHolder = new UserAccountHolder(api, accountCache);

        api.getEventListenerRegistry().subscribe(new AccountEventHandler(api, accountCache, resolver));
	}

	/**
	 * Loads accounts for given {@code ids} and stores them into the cache.
	 * @param ids ids of accounts to load
     * @return accounts fetched
     */
    public final ListenableFuture<List<TAccount>> loadAccounts(Collection<AccountId> ids) {
        final SelectAccountsRequest req = new SelectAccountsRequest(ids);
        final ListenableFuture<SelectAccountsResult> result = api.getWiperApiConnection().executeRequest(req);

        // Validation runs on the disk executor; storing runs after it, so nothing is cached when
        // the result is empty.
        return Futures.transform(
            Futures.transform(result, ACCOUNT_CACHE_FUNCTION, api.getDiskExecutor()),
            accountStoreFunction
        );
    }

    /**
     * Load account locally
     * @param id account id
     * @return corresponding account
     */
    public final TAccountFull getAccount(AccountId id) {
        // Cache only: null while the account has been neither loaded nor received through an
        // event.
        return accountCache.getAccountByKey(id);
    }

    /**
     * Load account locally or remotely, if not loaded yet
     * @param id account id
     * @return corresponding account
     */
    public final ListenableFuture<Optional<TAccount>> findAccount(AccountId id) {
        // A cache hit completes at once. A miss loads just this id from the server, where an empty
        // answer throws "No such user" before FirstItemFunction is reached.
        final TAccountFull account = getAccount(id);
        if(account == null) {
            return Futures.transform(loadAccounts(Collections.singleton(id)), new FirstItemFunction());
        } else {
            return Futures.immediate(Optional.of(account));
        }
    }

    /**
     * Looks one account up on the server, e.g. by {@link AccountByUsername#request(String)}.
     */
    public final ListenableFuture<TAccount> find(com.ralvera.core.connection.WiperApiConnection.Request<AccountByUsername.GetByUsernameResult> request) {
        return Futures.<AccountByUsername.GetByUsernameResult, TAccount>transform(
                api.getWiperApiConnection().executeRequest(request), new AccountExtractor(this));
    }
}
