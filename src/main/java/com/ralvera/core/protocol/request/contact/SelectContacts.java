/*
 * Builds the contact controller's "select" command, which lists contacts and can carry a
 * last-modified timestamp and a need_accounts flag. Static factories create a Request (flag false,
 * list of TContactEJ) or a RequestWithAccounts (flag true, list of TContactEJWithAccount). Both
 * share RequestBase, which owns one mutable Command and forwards its getters and setters to it.
 * Because Command is serialized with NON_NULL, a null timestamp leaves last_modified out of the
 * JSON, while the primitive need_accounts is always written.
 */
package com.ralvera.core.protocol.request.contact;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TContactEJWithAccount;
import com.ralvera.utils.CodeStyle;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import com.ralvera.Timestamp;

@SuppressWarnings("UnusedDeclaration")
public final class SelectContacts {

    /**
     * Private, so the class serves only as a holder for its factories and nested types.
     */
    private SelectContacts() {
        CodeStyle.stub();
    }

    /**
     * Passes a null timestamp, which drops last_modified from the serialized command.
     */
    public static Request request() {
        return request(null);
    }

    public static Request request(Timestamp lastModified) {
        return new Request(lastModified);
    }

    /**
     * Same as request(), but for the account-bearing variant.
     */
    public static RequestWithAccounts requestWithAccounts() {
        return requestWithAccounts(null);
    }

    public static RequestWithAccounts requestWithAccounts(Timestamp lastModified) {
        return new RequestWithAccounts(lastModified);
    }

    public static class RequestWithAccounts extends RequestBase<ResultWithAccounts> {

        public RequestWithAccounts(Timestamp lastModified) {
            super(lastModified, true);
        }

        @Override
        protected Class<? extends ResultWithAccounts> getResultClass() {
            return ResultWithAccounts.class;
        }
    }

    public static class Request extends RequestBase<Result> {

        public Request(Timestamp lastModified) {
            super(lastModified, false);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }
    }

    @SuppressWarnings({"AbstractClassNeverImplemented", "AbstractClassExtendsConcreteClass", "AbstractMethodCallInConstructor"})
    private static abstract class RequestBase<T extends CommandResult> extends SingleCommandRequest<T> {

        protected final Command command;

        // The flag is fixed into the Command at construction; the timestamp goes through the
        // setter, so null is accepted and simply stays unset.
        public RequestBase(Timestamp lastModified, boolean needAccounts) {
            super();
            this.command = new Command(needAccounts);
            command.setLastModified(lastModified);
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        @Override
        protected AbstractCommand getCommand() {
            return command;
        }

        public Timestamp getLastModified() {
            return command.getLastModified();
        }

        public boolean isNeedAccounts() {
            return command.isNeedAccounts();
        }

        public String getType() {
            return command.getType();
        }

        // Changes only the serialized flag; the result class is still the one the subclass names,
        // e.g. a Request with the flag set to true still reports Result.class.
        public void setNeedAccounts(boolean needAccounts) {
            command.setNeedAccounts(needAccounts);
        }

        public void setLastModified(Timestamp lastModified) {
            command.setLastModified(lastModified);
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public void setID(String ID) {
            command.setID(ID);
        }
    }

    /**
     * NON_NULL applies to the whole command, so a null lastModified is skipped during
     * serialization.
     */
    @Data @EqualsAndHashCode(callSuper = true) @JsonInclude(JsonInclude.Include.NON_NULL)
    private static class Command extends AbstractCommand {
        /**
         * Primitive, so it defaults to false and is never null; NON_NULL therefore never removes
         * it.
         */
        @JsonProperty("need_accounts")
        private boolean needAccounts;

        @JsonProperty("last_modified") @Getter @Setter
        private Timestamp lastModified;

        @Override
        public String getType() {
            return "select";
        }

        public Command(boolean needAccounts) {
            super();
            this.needAccounts = needAccounts;
        }
    }

    /**
     * The list arrives under "data"; callSuper = true folds CommandResult state into equality.
     */
    @Data @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private List<TContactEJ> data;
    }

    @Data @EqualsAndHashCode(callSuper = true)
    public static class ResultWithAccounts extends CommandResult {
        @JsonProperty("data")
        private List<TContactEJWithAccount> data;
    }
}
