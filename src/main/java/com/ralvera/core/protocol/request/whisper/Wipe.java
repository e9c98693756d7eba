/*
 * Builds a "wipe" command for the whisper controller that names a partner account and a starting
 * message id. The public Request holds both values, and Lombok checks at construction that neither
 * is null. Each getCommand() call builds a new private Command from them, and the Result adds no
 * fields to CommandResult.
 */
package com.ralvera.core.protocol.request.whisper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import lombok.NonNull;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;

public class Wipe {

    @lombok.RequiredArgsConstructor
    private static class Command extends AbstractCommand {

        /**
         * On the wire this field is named "from_id" and the next one "partner_id", not the Java
         * field names.
         */
        @JsonProperty("from_id")
        private final FlakeId startMessageID;

        @JsonProperty("partner_id")
        private final AccountId partnerID;

        @Override
        public String getType() {
            return "wipe";
        }

    }

    public static class Result extends CommandResult {

    }

    @lombok.RequiredArgsConstructor
    public static class Request extends SingleCommandRequest<Result> {

        @NonNull
        private final FlakeId startMessageID;

        @NonNull
        private final AccountId partnerID;

        @Override
        protected AbstractCommand getCommand() {
            return new Command(startMessageID, partnerID);
        }

        @Override
        protected Class<? extends Result> getResultClass() {
            return Result.class;
        }

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.whisper;
        }

    }


}
