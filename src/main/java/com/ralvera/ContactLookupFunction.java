/*
 * A Guava function that ignores its input, reads the contact held under a fixed account id from
 * the repository's contact list, and returns the shared null Void.
 */
package com.ralvera;

import com.google.common.base.Function;

public final class ContactLookupFunction implements Function<Object, Void> {
    final ContactsRepository repository;
    final AccountId accountId;

    public ContactLookupFunction(ContactsRepository repository, AccountId accountId) {
        this.repository = repository;
        this.accountId = accountId;
    }

    @Override
    public final Void apply(Object input) {
        repository.contactList.get(accountId);
        return GeneralUtils.nullVoid;
    }
}
