/*
 * Builds the get_current_account call on the account controller with a command that carries no
 * payload. The answer is read as the same LoginResult type used for login, so options, server
 * config, account and organization come back in one shape.
 */
package com.ralvera;

import com.ralvera.core.connection.WiperApiConnection;

public final class CurrentAccountRequests {
    private CurrentAccountRequests() {
        throw Exceptions.unsupported("STUB!");
    }

    public static WiperApiConnection.Request<LoginRequests.LoginResult> request() {
        return CommandBackedRequest.of(new GetCurrentAccountCommand());
    }

    public static final class GetCurrentAccountCommand extends TypedCommand<LoginRequests.LoginResult> {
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
            return "get_current_account";
        }
    }
}
