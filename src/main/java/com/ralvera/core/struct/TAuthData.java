/*
 * Immutable set of credentials holding four slots: account id, login, password and token. Each
 * factory fills only the slots for one sign-in method and leaves the rest null. Because of
 * NON_NULL, those unused slots are left out when Jackson writes the object.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Value;
import com.ralvera.AccountId;

@Value @JsonInclude(JsonInclude.Include.NON_NULL)
public final class TAuthData {
    public static TAuthData forFacebookToken(String facebookToken) {
        return of(null, null, null, facebookToken);
    }
    
    public static TAuthData forAccountAndPassword(AccountId account, String password) {
        return of(account, null, password, null);
    }
    
    public static TAuthData forLoginAndPassword(String login, String password) {
        return of(null, login, password, null);
    }
    
    /**
     * The email goes into the login slot and the pin into the token slot. No password is set.
     */
    public static TAuthData forEmailAndPin(String email, String pin) {
        return of(null, email, null, pin);
    }
    
    /**
     * Arguments are in slot order: account, login, password, token.
     */
    public static TAuthData of(AccountId account, String login, String password, String token) {
        return new TAuthData(account, login, password, token);
    }

    private final AccountId id;
    private final String login;
    private final String password;
    private final String token;
    
    /** NOTE: This constructor is private so {@link #of(AccountId, String, String, String)} should be used instead */
    private TAuthData(AccountId account, String login, String password, String token) {
        this.id = account;
        this.login = login;
        this.password = password;
        this.token = token;
    }
}
