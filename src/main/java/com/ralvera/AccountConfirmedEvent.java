/*
 * account-confirmed event whose JSON "data" object carries both the confirmed account and its
 * address book record. The constructor unpacks that nested Data holder into two final fields, and
 * the "key" wrapper goes to the parent as the account id
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.TAddressBookRecord;

public final class AccountConfirmedEvent extends AccountEvent {

    private final UserAccount account;
    private final TAddressBookRecord addressBookRecord;

    @JsonCreator
    public AccountConfirmedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") AccountIdData accountID,
        @JsonProperty("data") Data data
    ) {
        super(version, accountID);
        this.account = data.account;
        this.addressBookRecord = data.addressBookRecord;
    }

    public UserAccount getAccount() {
        return account;
    }

    public TAddressBookRecord getAddressBookRecord() {
        return addressBookRecord;
    }

    @Override
    public Type getType() {
        return Type.AccountConfirmed;
    }

    /**
     * Lombok generates the accessors Jackson uses to fill this holder from "account" and
     * "address_book_record"; the outer constructor then reads its fields directly
     */
    @lombok.Data
    static final class Data {

        @JsonProperty("account")
        private UserAccount account;

        @JsonProperty("address_book_record")
        private TAddressBookRecord addressBookRecord;

    }

}
