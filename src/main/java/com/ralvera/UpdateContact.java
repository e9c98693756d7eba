/*
 * Builds an "update" command that sends a whole Contact2 on the contact controller and reads a
 * contact back as a TContactEJ under "data". Request checks its input, wraps the contact in an
 * UpdateCommand and exposes that command publicly through getCommand.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TContactEJ;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

public final class UpdateContact {
    public final static class Request extends TypedApiRequest<Result> {
        private final UpdateCommand command;

        public Request(Contact2 contact) {
            // The inner check runs first on the contact itself and returns it, so a null contact
            // is caught before getID is called, and the outer check then applies to the ID.
            Preconditions.checkNotNull(Preconditions.checkNotNull(contact).getID());

            this.command = new UpdateCommand(contact);
        }

        @Override
        public final UpdateCommand getCommand() {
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
    static final class UpdateCommand extends ApiCommand {
        /**
         * The whole contact is sent as "data", so every field it serializes goes to the server.
         */
        @JsonProperty("data")
        private final Contact2 contact;

        public UpdateCommand(Contact2 contact) {
            this.contact = contact;
        }

        @Override
        public final String getType() {
            return "update";
        }
    }
}
