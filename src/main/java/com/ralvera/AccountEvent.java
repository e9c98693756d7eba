/*
 * base for events keyed by an account id. Parsed input has a "key" object with an "account" field,
 * which the creator unwraps into the AccountId that getKey returns; events built in code pass the
 * id directly
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AccountEvent extends BaseEvent {

    private final AccountId key;

    /**
     * the version stays null for events created in code rather than parsed
     */
    protected AccountEvent(AccountId key) {
        this(null, key);
    }

    @JsonCreator
    public AccountEvent(@JsonProperty("version") String version, @JsonProperty("key") AccountIdData accountID) {
        this(version, accountID.accountID);
    }

    protected AccountEvent(String version, AccountId key) {
        super(version);
        this.key = key;
    }

    public AccountId getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "AccountEvent(key=" + this.getKey() + ")";
    }

    public static final class AccountIdData {

        private final AccountId accountID;

        @JsonCreator
        public AccountIdData(@JsonProperty("account") AccountId accountID) {
            this.accountID = accountID;
        }

    }

}
