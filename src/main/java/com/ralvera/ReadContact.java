/*
 * Builds "read" commands for one contact on the contact controller, in two variants that differ
 * only in the "need_account" flag and in the result type. BaseReadContact owns a ReadCommand and
 * forwards the ID, type and flag accessors to it. Request passes false and expects a TContactEJ
 * under "data", while RequestWithAccounts passes true and expects a ContactWithAccount. Each
 * subclass supplies the result class that matches the flag it set.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TContactEJ;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class ReadContact {

    abstract static class BaseReadContact<T extends CommandResult> extends TypedApiRequest<T> {
        private final ReadCommand command;

        /**
         * The contact ID is not checked here, so a null ID is stored and, under Jackson's default
         * inclusion, serialized as a null "id".
         */
        public BaseReadContact(AccountId contactID, Boolean needAccount) {
            command = new ReadCommand(contactID, needAccount);
        }

        @Override
        protected ApiCommand getCommand() {
            return command;
        }

        public AccountId getContactID() {
            return command.getContactID();
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public Boolean getNeedAccount() {
            return command.getNeedAccount();
        }

        public String getType() {
            return command.getType();
        }

        public void setID(String id) {
            command.setID(id);
        }
    }

    /**
     * Serializes the contact ID under "id" and the flag under "need_account"; the flag is a boxed
     * Boolean, but both subclasses always pass a literal value.
     */
    static final class ReadCommand extends ApiCommand {
        @JsonProperty("id")
        private final AccountId contactID;
        @JsonProperty("need_account")
        private final Boolean needAccount;

        public ReadCommand(AccountId contactID, Boolean needAccount) {
            this.contactID = contactID;
            this.needAccount = needAccount;
        }

        public final AccountId getContactID() {
            return contactID;
        }

        public final Boolean getNeedAccount() {
            return needAccount;
        }

        @Override
        public final String getType() {
            return "read";
        }
    }

    public final static class Request extends BaseReadContact<Result> {
        public Request(AccountId contactID) {
            super(contactID, false);
        }

        @Override
        protected final Class<? extends Result> getResultClass() {
            return Result.class;
        }
    }

    /**
     * Pairs need_account true with ResultWithAccount, whose "data" is read as a ContactWithAccount
     * rather than a TContactEJ.
     */
    public final static class RequestWithAccounts extends BaseReadContact<ResultWithAccount> {
        public RequestWithAccounts(AccountId contactID) {
            super(contactID, true);
        }

        @Override
        protected final Class<? extends ResultWithAccount> getResultClass() {
            return ResultWithAccount.class;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private TContactEJ contact;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class ResultWithAccount extends CommandResult {
        @JsonProperty("data")
        private ContactWithAccount contact;
    }
}
