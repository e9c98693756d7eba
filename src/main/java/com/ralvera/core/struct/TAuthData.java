package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ralvera.core.type.UAccountID;

import lombok.Value;

/**
 * Immutable. Null fields are left out of the JSON, so each factory sends only the fields it sets.
 */
@Value @JsonInclude(JsonInclude.Include.NON_NULL)
public final class TAuthData {
    public static TAuthData forFacebookToken(String facebookToken) {
        // The Facebook token goes in the token field.
        return of(null, null, null, facebookToken);
    }
    
    public static TAuthData forAccountAndPassword(UAccountID account, String password) {
        return of(account, null, password, null);
    }
    
    public static TAuthData forLoginAndPassword(String login, String password) {
        return of(null, login, password, null);
    }
    
    public static TAuthData forEmailAndPin(String email, String pin) {
        // The email goes in the login field and the pin in the token field, not in password.
        return of(null, email, null, pin);
    }
    
    public static TAuthData of(UAccountID account, String login, String password, String token) {
        return new TAuthData(account, login, password, token);
    }

    private final UAccountID id;
    private final String login;
    private final String password;
    private final String token;
    
    /** NOTE: This constructor is private so {@link #of(UAccountID, String, String, String)} should be used instead */
    private TAuthData(UAccountID account, String login, String password, String token) {
        this.id = account;
        this.login = login;
        this.password = password;
        this.token = token;
    }
}
