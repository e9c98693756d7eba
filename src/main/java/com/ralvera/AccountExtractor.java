/*
 * A Guava Function that turns a username lookup result into the account it carries;
 * AccountManager2.find uses it to map the future of its request.
 */
package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

/**
 * Extracts the user account from an account lookup result
 */
public final class AccountExtractor implements Function<AccountByUsername.GetByUsernameResult, UserAccount> {
	final AccountManager2 accountManager;

	public AccountExtractor(AccountManager2 accountManager) {
		this.accountManager = accountManager;
	}

	@Override public final UserAccount apply(@Nonnull AccountByUsername.GetByUsernameResult result) {
		return result.getAccount();
	}
}
