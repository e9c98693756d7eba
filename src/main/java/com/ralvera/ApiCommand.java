/*
 * Base for the commands carried inside a request. Each command gets a fresh "cmd"-prefixed
 * identifier from one shared generator when it is constructed, and serializes that identifier as
 * request_id next to its type.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Supplier;

public abstract class ApiCommand {
    private static final Supplier<String> IDSupplier = new IdGenerator("cmd");

    private String ID;

    public ApiCommand() {
        this.ID = IDSupplier.get();
    }

    /**
     * @return command identity
     */
    @JsonProperty("request_id")
    public String getID() {
        return ID;
    }

    @JsonProperty("type")
    public abstract String getType();

    public void setID(final String ID) {
        this.ID = ID;
    }
}
