/*
 * Sends a "select" command for a set of account ids to the account controller and reads the
 * reply's "data" array as TAccount entries. Request builds and keeps one Command, so getIds, getID
 * and setID all act on the same object that getCommand hands out.
 */
package com.ralvera.core.protocol.request.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TAccount;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;
import com.ralvera.AccountId;

public class Select {

    public static class Request extends SingleCommandRequest<Result> {

        private final Command command;

        /**
         * The ids are checked in the Command constructor, so invalid input fails before a request
         * exists.
         */
        public Request(Collection<AccountId> ids) {
            command = new Command(ids);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        protected AbstractCommand getCommand() {
            return command;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public Collection<AccountId> getIds() {
            return command.getIds();
        }

        public String getType() {
            return command.getType();
        }

        public void setID(String ID) {
            command.setID(ID);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {

        @JsonProperty(value = "data")
        private List<TAccount> data;
    }


    private static class Command extends AbstractCommand {

        @JsonProperty(value = "ids")
        private final Collection<AccountId> ids;

        public Command(Collection<AccountId> ids) {
            super();
            // A null collection throws NullPointerException, and an empty one or one holding a
            // null id throws IllegalArgumentException. The collection is kept as passed, not
            // copied.
            this.ids = Validate.noNullElements(Validate.notEmpty(ids));
        }

        @Override
        public String getType() {
            return "select";
        }

        public Collection<AccountId> getIds() {
            return ids;
        }
    }

}
