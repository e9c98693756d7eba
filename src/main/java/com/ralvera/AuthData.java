/*
 * Immutable carrier of account credentials that Jackson writes with the JSON keys id, login,
 * username, password and token, leaving out any field that is null. Lombok generates the getters,
 * equality, hash code and a builder whose class is named Builder.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Value
@lombok.Builder(builderClassName = "Builder")
public class AuthData {

    @JsonProperty("id")
    private final AccountId accountId;

    @JsonProperty("login")
    private final String login;

    @JsonProperty("username")
    private final String username;

    @JsonProperty("password")
    private final String password;

    @JsonProperty("token")
    private final String token;

    @Override
    public String toString() {
        // Prints a set password or token as *** and a missing one as null.
        return "TAuthData(accountID=" + accountId + ", login=" + login + ", username=" + username + ", password="
                + (password == null ? null : "***") + ", token=" + (token == null ? null : "***") + ")";
    }

    public static final class Builder {
        @Override
        public String toString() {
            return "TAuthData.Builder(accountID=" + accountId + ", login=" + login + ", username=" + username
                    + ", password=" + password + ", token=" + token + ")";
        }
    }

}
