/*
 * account-updated event parsed from JSON: the "key" wrapper gives the account id to the parent,
 * and the "data" object becomes the updated UserAccount that getAccount returns
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class AccountUpdatedEvent extends AccountEvent {

    private final UserAccount account;

    @JsonCreator
    public AccountUpdatedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") AccountIdData key,
        @JsonProperty("data") UserAccount account
    ) {
        super(version, key);
        this.account = account;
    }

    public UserAccount getAccount() {
        return account;
    }

    @Override
    public Type getType() {
        return Type.AccountUpdated;
    }

}
