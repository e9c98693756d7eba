/*
 * Builds a "set_status" command for one contact on the contact controller and reads a contact back
 * as a TContactEJ under "data". Request validates its arguments, then creates the command through
 * SetStatusCommand.of, whose private constructor leaves that factory as the way to build one.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TContactEJ;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

public final class SetContactStatus {
    public final static class Request extends TypedApiRequest<Result> {

        private final SetStatusCommand command;

        public Request(long contactID, ConversationStatus status) {
            Preconditions.checkNotNull(status);
            // Only positive IDs pass, so an ID of 0 or -5 is rejected before any command is
            // created.
            Preconditions.checkArgument(contactID > 0);

            this.command = SetStatusCommand.of(contactID, status);
        }

        /**
         * Widens the inherited protected method to public and narrows its return type, so callers
         * get the SetStatusCommand along with its getters.
         */
        @Override
        public final SetStatusCommand getCommand() {
            return command;
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        @Override
        protected final Class<? extends Result> getResultClass() {
            return Result.class;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private TContactEJ contact;
    }

    @Getter
    public static final class SetStatusCommand extends ApiCommand {
        public static SetStatusCommand of(long contactID, ConversationStatus status) {
            return new SetStatusCommand(contactID, status);
        }

        private SetStatusCommand(long contactID, ConversationStatus status) {
            this.contactID = contactID;
            this.status = status;
        }

        /**
         * Sent as a primitive long under "id", so this field is never null.
         */
        @JsonProperty("id")
        private final long contactID;
        @JsonProperty("status")
        private final ConversationStatus status;

        @Override
        public final String getType() {
            return "set_status";
        }
    }
}
