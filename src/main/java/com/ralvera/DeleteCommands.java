/*
 * Builds the request that deletes an account. DeleteRequest holds the account id, wraps it in a
 * "delete" command sent to the account controller without authentication, and expects a plain
 * CommandResult back.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;

public final class DeleteCommands {
    /**
     * Delete specified resource
     */
    static final class DeleteCommand extends ApiCommand {
        private DeleteCommand(final AccountId ID) {
            this.ID = ID;
        }

        public static DeleteCommand of(final AccountId ID) {
            return new DeleteCommand(ID);
        }

        @Override
        public final String getType() {
            return "delete";
        }

        /**
         * Serialized as "id"; the request_id inherited from ApiCommand is written separately.
         */
        @JsonProperty("id")
        private final AccountId ID;
    }


    /**
     * Request to delete specified account
     */
    public static final class DeleteRequest extends TypedApiRequest<CommandResult> {
        public DeleteRequest(final AccountId ID) {
            this.ID = ID;
        }

        @Override
        protected final ApiCommand getCommand() {
            // A new command, with a new request_id, is built on each call, so serializing the same
            // request twice gives different command identifiers.
            return DeleteCommand.of(ID);
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.account;
        }

        @Override
        protected final Class<? extends CommandResult> getResultClass() {
            return CommandResult.class;
        }

        @Override
        public final boolean needsAuth() {
            // Overrides the ApiRequest default, marking this request as not needing
            // authentication.
            return false;
        }

        private final AccountId ID;
    }
}
