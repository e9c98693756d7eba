/*
 * Creates an account. One object acts as both the command and the typed request: it is sent as
 * type "signup" to the account controller, and the reply is read as the same LoginResult that
 * login uses.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

public final class SignupCommand extends TypedCommand<LoginRequests.LoginResult> {

    @JsonProperty
    private final String username;

    @JsonProperty
    private final String password;

    /**
     * Email, phone and locale are left out of the JSON when null, while username and password
     * carry no such rule. Each JSON key defaults to its field name.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String email;

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String phone;

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String locale;

    public SignupCommand(final String username, final String password, final String email, final String phone,
                         final String locale) {
        this.username = username;
        this.password = password;
        this.email = email;
        this.phone = phone;
        this.locale = locale;
    }

    @Override
    public final WiperApiConnection.Controller getController() {
        return WiperApiConnection.Controller.account;
    }

    @Override
    public final Class<? extends LoginRequests.LoginResult> getResultClass() {
        return LoginRequests.LoginResult.class;
    }

    @Override
    public final String getType() {
        return "signup";
    }

}
