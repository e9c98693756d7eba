/*
 * account-added event parsed from JSON: the "key" wrapper gives the account id to the parent, and
 * the "data" object becomes the UserAccount that getAccount returns
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class AccountAddedEvent extends AccountEvent {

    private final UserAccount account;

    @JsonCreator
    protected AccountAddedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") AccountIdData accountID,
        @JsonProperty("data") UserAccount account
    ) {
        super(version, accountID);
        this.account = account;
    }

    public UserAccount getAccount() {
        return account;
    }

    @Override
    public Type getType() {
        return Type.AccountAdded;
    }

}
