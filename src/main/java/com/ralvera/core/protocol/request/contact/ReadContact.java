/*
 * Builds the contact controller's "read" command for one contact and pairs it with a matching
 * result type. A request wraps a single Command, forwards its fields and ID through delegating
 * accessors, and reports the contact controller. Request sends need_account=false and expects
 * Result, while RequestWithAccount sends need_account=true and expects ResultWithAccount, so the
 * flag and the result class change together.
 */
package com.ralvera.core.protocol.request.contact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TContactEJWithAccount;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import com.ralvera.AccountId;

@SuppressWarnings("UnusedDeclaration")
public class ReadContact {

    /**
     * Serialized with Jackson under the keys "id" and "need_account"; both fields are final, so a
     * command is fixed once built.
     */
    private static class Command extends AbstractCommand {
        @JsonProperty("id") @Getter
        private final AccountId contactID;

        @JsonProperty("need_account") @Getter
        private final Boolean needAccount;

        @Override
        public String getType() {
            return "read";
        }

        public Command(AccountId contactID, Boolean needAccount) {
            super();
            this.contactID = contactID;
            this.needAccount = needAccount;
        }
    }

    /**
     * callSuper = true makes equality and hash include the CommandResult state as well as the
     * contact.
     */
    @Data @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private TContactEJ contact;
    }

    /**
     * Uses the same payload key "data" as Result, but maps it to the account-bearing contact
     * structure.
     */
    @Data @EqualsAndHashCode(callSuper = true)
    public static class ResultWithAccount extends CommandResult {
        @JsonProperty("data")
        private TContactEJWithAccount contact;
    }

    /**
     * Owns its Command and forwards the field, type and ID accessors to it, so the request and its
     * command never disagree on ID or flag.
     */
    private static abstract class RequestBase<T extends CommandResult> extends SingleCommandRequest<T> {
        private final Command command;

        public RequestBase(AccountId ID, Boolean needAccount) {
            super();
            this.command = new Command(ID, needAccount);
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        @Override
        protected AbstractCommand getCommand() {
            return command;
        }

        public AccountId getContactID() {
            return command.getContactID();
        }

        public Boolean getNeedAccount() {
            return command.getNeedAccount();
        }

        public String getType() {
            return command.getType();
        }

        @Override
        public String getID() {
            return command.getID();
        }

        /**
         * Writes straight through to the command, so a later getID returns this value.
         */
        public void setID(String ID) {
            command.setID(ID);
        }
    }

    public static class Request extends RequestBase<Result> {

        public Request(AccountId ID) {
            // false here selects the plain contact payload that Result expects.
            super(ID, false);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

    }

    public static class RequestWithAccount extends RequestBase<ResultWithAccount> {

        public RequestWithAccount(AccountId ID) {
            // true here pairs the command with the account data that ResultWithAccount carries.
            super(ID, true);
        }

        @Override
        protected Class<? extends ResultWithAccount> getResultClass() {
            return ResultWithAccount.class;
        }
    }

}
