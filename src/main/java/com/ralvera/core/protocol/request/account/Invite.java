/*
 * Sends an "invite" command to the account controller for one or more invitees, with a silent flag
 * and an optional message. Request builds one Command up front and keeps it, so its getters and
 * setID all read and write that same object. The reply's "data" array maps to Result items, and
 * each item's getAccount turns a non-empty error list into an exception.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TError;
import com.ralvera.core.struct.TInvitee;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

public class Invite {

    public static class Request extends SingleCommandRequest<Result> {

        private final Command command;

        public Request(Collection<TInvitee> invitees, boolean silent, String message) {
            command = new Command(invitees, silent, message);
        }

        @Override
        protected AbstractCommand getCommand() {
            return command;
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        public Collection<TInvitee> getInvitees() {
            return command.getInvitees();
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public String getType() {
            return command.getType();
        }

        /**
         * Writes through to the held command, so the next getID returns this value.
         */
        public void setID(String ID) {
            command.setID(ID);
        }

        public boolean isSilent() {
            return command.isSilent();
        }

        public String getMessage() {
            return command.getMessage();
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {

        @JsonProperty(value = "data")
        private List<Item> data;

        public static class Item {

            @JsonProperty(value = "account")
            private TAccountFull account;

            /**
             * Defaults to empty, so an item whose JSON lacks "errors" reads as success; an
             * explicit JSON null is handled by the null check below.
             */
            @JsonProperty(value = "errors")
            private List<TError> errors = Collections.emptyList();

            public TAccountFull getAccount() throws WiperApiException {
                if (errors != null && !errors.isEmpty()) {
                    // Only the first error is reported: with two errors, the exception carries
                    // errors.get(0) and no account is returned.
                    throw new WiperApiException("Got error on inviting person", errors.get(0));
                }
                return account;
            }
        }
    }

    private static class Command extends AbstractCommand {

        @JsonProperty(value = "invitees")
        private final Collection<TInvitee> invitees;
        @JsonProperty(value = "silent")
        private final boolean silent;
        @JsonProperty(value = "message")
        private final String message;

        public Command(Collection<TInvitee> invitees, boolean silent, String message) {
            // notEmpty rejects a null collection with NullPointerException and an empty one with
            // IllegalArgumentException, and noNullElements rejects any null invitee. Both return
            // the collection, which is kept as given rather than copied.
            this.invitees = Validate.noNullElements(Validate.notEmpty(invitees));
            this.silent = silent;
            if (message != null) {
                // A null message skips this check and stays null. Otherwise a length of 256 is
                // accepted and 257 throws IllegalArgumentException.
                Validate.inclusiveBetween(0, 256, message.length());
            }
            this.message = message;
        }

        public Collection<TInvitee> getInvitees() {
            return invitees;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String getType() {
            return "invite";
        }

        public boolean isSilent() {
            return silent;
        }
    }
}
