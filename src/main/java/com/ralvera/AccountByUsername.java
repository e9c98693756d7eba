/*
 * Builds the account controller's get_by_username call. The static request method wraps a
 * GetByUsernameCommand through CommandBackedRequest. The command supplies the controller, the type
 * string and the result class used to read the answer. The answer's data field becomes the
 * UserAccount.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TAccount;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class AccountByUsername {
    private AccountByUsername() {
        // The constructor always throws, so the class only holds the static factory and the nested
        // types.
        throw Exceptions.unsupported("STUB!");
    }

    public static WiperApiConnection.Request<GetByUsernameResult> request(final String username) {
        return CommandBackedRequest.of(new GetByUsernameCommand(username));
    }

    public static final class GetByUsernameCommand extends TypedCommand<GetByUsernameResult> {
        /**
         * The username is serialized as given under the JSON name username; nothing here checks it
         * for null or empty.
         */
        @JsonProperty
        private final String username;

        public GetByUsernameCommand(final String username) {
            this.username = username;
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        public final Class<? extends GetByUsernameResult> getResultClass() {
            return GetByUsernameResult.class;
        }

        @Override
        public final String getType() {
            return "get_by_username";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class GetByUsernameResult extends CommandResult {
        @JsonProperty("data")
        private UserAccount account;

        @Override
        public String toString() {
            return "GetByUsername.Result(super=" + super.toString() + ", account=" + getAccount() + ")";
        }
    }
}
