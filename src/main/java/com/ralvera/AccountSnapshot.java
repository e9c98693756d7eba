/*
 * Pairs a contact name with an optional user account, built either from a lookup reply, which
 * supplies the name and account option, or from a name and a known account.
 */
package com.ralvera;

import com.google.common.base.Optional;

public final class AccountSnapshot {

  public AccountSnapshot(final UserIdentifier contact, final ExistsCommands.AccountResponse profile) {
    this.accountName = contact.getContact();
    this.accountOption = profile.getAccountOption();
  }

  AccountSnapshot(final String name, final UserAccount account) {
    this.accountName = name;
    this.accountOption = Optional.of(account);
  }

  final Optional<UserAccount> accountOption;

  final String accountName;

}
