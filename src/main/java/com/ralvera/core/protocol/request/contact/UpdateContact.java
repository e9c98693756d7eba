/*
 * Builds the contact controller's "update" command, which sends a whole TContact under "data" and
 * reads back the stored contact as a TContactEJ. The Request checks its input, wraps it in one
 * immutable Command and names Result as its result class.
 */
package com.ralvera.core.protocol.request.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TContact;
import com.ralvera.core.struct.TContactEJ;

import org.apache.commons.lang3.Validate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@SuppressWarnings("UnusedDeclaration")
public class UpdateContact {

    private static class Command extends AbstractCommand {
        @Getter @JsonProperty("data")
        private final TContact contact;

        @Override
        public String getType() {
            return "update";
        }

        public Command(TContact contact) {
            super();
            this.contact = contact;
        }
    }

    @Data @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private TContactEJ contact;
    }

    public static class Request extends SingleCommandRequest<Result> {
        private final Command command;

        public Request(TContact contact) {
            super();
            // The inner check rejects a null contact and the outer one a contact without an ID;
            // both throw NullPointerException from Validate.notNull, so no command is built for a
            // contact that cannot be identified.
            Validate.notNull(Validate.notNull(contact).getID());
            this.command = new Command(contact);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        /**
         * Returns the same Command instance on every call.
         */
        @Override
        public Command getCommand() {
            return command;
        }

    }

}
