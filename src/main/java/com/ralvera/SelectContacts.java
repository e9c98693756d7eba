/*
 * Builds "select" commands that list contacts on the contact controller, optionally limited by a
 * last-modified timestamp and optionally including account data. The static request and
 * requestWithAccounts factories create SelectRequest or SelectRequestWithAccounts, which fix the
 * need_accounts flag and the result type. Both share BaseSelectContacts, which owns a mutable
 * SelectCommand and forwards its getters and setters to it. Result reads "data" as a list of
 * TContactEJ, and ResultWithAccounts reads it as a list of ContactWithAccount.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TContactEJ;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

public final class SelectContacts {
    /**
     * The factory methods are the entry point; the constructor throws, so the holder class cannot
     * be instantiated even by reflection.
     */
    private SelectContacts() {
        throw Exceptions.unsupported("STUB!");
    }

    public static SelectRequest request() {
        return request(null);
    }

    /**
     * A null timestamp is allowed and, through SelectCommand's NON_NULL inclusion, leaves
     * "last_modified" out of the serialized command; the no-argument overloads pass exactly that.
     */
    public static SelectRequest request(Timestamp lastModified) {
        return new SelectRequest(lastModified);
    }

    public static SelectRequestWithAccounts requestWithAccounts() {
        return requestWithAccounts(null);
    }

    public static SelectRequestWithAccounts requestWithAccounts(Timestamp lastModified) {
        return new SelectRequestWithAccounts(lastModified);
    }

    public final static class SelectRequestWithAccounts extends BaseSelectContacts<ResultWithAccounts> {
        public SelectRequestWithAccounts(Timestamp lastModified) {
            super(lastModified, true);
        }

        @Override
        protected final Class<? extends ResultWithAccounts> getResultClass() {
            return ResultWithAccounts.class;
        }
    }

    public final static class SelectRequest extends BaseSelectContacts<Result> {
        public SelectRequest(Timestamp lastModified) {
            super(lastModified, false);
        }

        @Override
        protected final Class<? extends Result> getResultClass() {
            return Result.class;
        }
    }

    abstract static class BaseSelectContacts<T extends CommandResult> extends TypedApiRequest<T> {
        protected final SelectCommand command;

        /**
         * The flag goes in through the constructor while the timestamp is set afterwards, because
         * SelectCommand's constructor takes only the flag.
         */
        public BaseSelectContacts(Timestamp lastModified, boolean needAccounts) {
            this.command = new SelectCommand(needAccounts);
            command.setLastModified(lastModified);
        }

        @Override
        protected ApiCommand getCommand() {
            return command;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.contact;
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public Timestamp getLastModified() {
            return command.getLastModified();
        }

        public String getType() {
            return command.getType();
        }

        public boolean isNeedAccounts() {
            return command.isNeedAccounts();
        }

        public void setID(String id) {
            command.setID(id);
        }

        /**
         * Mutates the same command that getCommand returns, so a change made after construction
         * alters what that command holds.
         */
        public void setLastModified(Timestamp lastModified) {
            command.setLastModified(lastModified);
        }

        public void setNeedAccounts(boolean needAccounts) {
            command.setNeedAccounts(needAccounts);
        }

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    static final class SelectCommand extends ApiCommand {
        public SelectCommand(boolean needAccounts) {
            this.needAccounts = needAccounts;
        }

        /**
         * A primitive, so need_accounts is always written, false included, whereas last_modified
         * below is written only when non-null.
         */
        @JsonProperty("need_accounts")
        private boolean needAccounts;
        @JsonProperty("last_modified")
        private Timestamp lastModified;

        @Override
        public final String getType() {
            return "select";
        }

        @Override
        public final String toString() {
            return "SelectContacts.Command(needAccounts=" + isNeedAccounts() + ", lastModified=" + getLastModified()
                    + ")";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @JsonProperty("data")
        private List<TContactEJ> data;
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class ResultWithAccounts extends CommandResult {
        @JsonProperty("data")
        private List<ContactWithAccount> data;
    }
}
