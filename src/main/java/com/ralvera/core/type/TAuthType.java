/*
 * Authentication kinds whose string form, used by toString and by Jackson serialization, is the
 * constant name unless an explicit server name is given.
 */
package com.ralvera.core.type;

import com.fasterxml.jackson.annotation.JsonValue;
import com.ralvera.Preconditions;

public enum TAuthType {
    plaintext,
    facebook,
    confirmToken("confirm-token"),
    ;

    private final String serverName;

    TAuthType() {
        // super.toString() yields the constant name, e.g. plaintext.
        this.serverName = super.toString();
    }
    TAuthType(String serverName) {
        this.serverName = Preconditions.normalize(serverName);
    }

    @JsonValue
    @Override
    public final String toString() {
        return serverName;
    }
}
