/*
 * Builds account "forgot_password" requests that identify the account by email or by username.
 * reset chooses the variant by passing the input and 64 to StringUtils2.isEmailLike, so a caller
 * can hand over raw user input. The other two factories force a specific field. Each wraps a
 * ForgotPasswordRequest, serialized as field and value, in a CommandBackedRequest on the account
 * controller whose reply is a plain CommandResult.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.CommandBackedRequest;
import com.ralvera.CommandResult;
import com.ralvera.Exceptions;
import com.ralvera.StringUtils2;
import com.ralvera.TypedCommand;
import com.ralvera.core.connection.WiperApiConnection;

public final class ForgotPassword {

    private ForgotPassword() {
        throw Exceptions.unsupported("STUB!");
    }

    public static WiperApiConnection.Request<CommandResult> reset(String credentials) {
        // Any input the check rejects is sent as a username, so a malformed email still goes to
        // the server, looked up as a username.
        return StringUtils2.isEmailLike(credentials, 64) ? resetByEmail(credentials) : resetByUsername(credentials);
    }

    public static WiperApiConnection.Request<CommandResult> resetByEmail(String email) {
        return CommandBackedRequest.of(new ForgotPasswordRequest(FieldType.email, email));
    }

    public static WiperApiConnection.Request<CommandResult> resetByUsername(String username) {
        return CommandBackedRequest.of(new ForgotPasswordRequest(FieldType.username, username));
    }

    public static enum FieldType {
        /**
         * The constant names are sent as the serialized field value, so they must match what the
         * server expects.
         */
        email, username
    }

    public static final class ForgotPasswordRequest extends TypedCommand<CommandResult> {

        @JsonProperty private final FieldType field;
        @JsonProperty private final String value;

        public ForgotPasswordRequest(FieldType field,
                                     String value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public final Class<? extends CommandResult> getResultClass() {
            return CommandResult.class;
        }

        @Override
        public final String getType() {
            return "forgot_password";
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }
    }
}
