/*
 * Declares contact lookup by email and contact updates for an account, along with sync-state and
 * change observation.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TAddressBookRecord;

public interface ContactResolver extends SyncStateObservable, Observable<ContactResolver> {
    void updateContact(TAddressBookRecord otherContact, UserAccount userAccount);

    public Optional<String> findContactName(String email);
}
