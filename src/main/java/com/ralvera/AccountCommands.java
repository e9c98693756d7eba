/*
 * Builds the request that confirms an email address. ConfirmEmailRequest wraps one
 * ConfirmEmailCommand holding the email and pin, and sends it to the account controller. The reply
 * is parsed as a ConfirmEmailResult, whose success flag is read from the response's data field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

import lombok.Data;
import lombok.EqualsAndHashCode;

public final class AccountCommands {

    @EqualsAndHashCode(callSuper = true)
    @Data
    public static class ConfirmEmailResult extends CommandResult {
        /**
         * The reply's JSON field named "data" fills this flag, so the flag is only meaningful for
         * a result that TypedApiRequest.buildResult did not reject for errors.
         */
        @JsonProperty("data")
        private boolean success;

        @Override
        public String toString() {
            return "ConfirmEmail.Result(super=" + super.toString() + ", success=" + isSuccess() + ")";
        }
    }


    public static final class ConfirmEmailCommand extends ApiCommand {
        @Override
        public String getType() {
            return "confirm_email";
        }

        @JsonProperty
        private final String email;
        /**
         * Serialized under the JSON name "key", not "pin".
         */
        @JsonProperty("key")
        private final String pin;

        public ConfirmEmailCommand(final String email, final String pin) {
            this.email = email;
            this.pin = pin;
        }
    }


    public static final class ConfirmEmailRequest extends TypedApiRequest<ConfirmEmailResult> {
        /**
         * Created once in the constructor, so the command's request_id stays the same however many
         * times getCommand is called.
         */
        protected ConfirmEmailCommand command;

        public ConfirmEmailRequest(final String email, final String pin) {
            this.command = new ConfirmEmailCommand(email, pin);
        }

        @Override
        protected final ApiCommand getCommand() {
            return command;
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        protected final Class<? extends ConfirmEmailResult> getResultClass() {
            return ConfirmEmailResult.class;
        }
    }
}
