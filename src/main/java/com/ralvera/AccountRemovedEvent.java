/*
 * account-removed event that carries nothing beyond the version and the account id unwrapped from
 * the JSON "key" object
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class AccountRemovedEvent extends AccountEvent {

    public AccountRemovedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") AccountIdData accountID
    ) {
        super(version, accountID);
    }

    @Override
    public Type getType() {
        return Type.AccountRemoved;
    }

}
