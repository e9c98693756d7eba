package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

import lombok.Data;

@Data
public class Transaction2 implements Identifiable<String> {

    /**
     * The JSON "id" is also the ORMLite primary key column transaction_id.
     */
    @DatabaseField(id = true, columnName = "transaction_id")
    @JsonProperty("id")
    private String ID;

    @DatabaseField(columnName = "currency")
    @JsonProperty("currency")
    private String currency;

    /**
     * Explicit getter satisfies Identifiable<String> with the same value the Lombok getter would
     * return.
     */
    @Override
    public String getID() {
        return this.ID;
    }

    @Override
    public String toString() {
        return "TTransaction(ID=" + getID() + ", currency=" + getCurrency() + ")";
    }
}
