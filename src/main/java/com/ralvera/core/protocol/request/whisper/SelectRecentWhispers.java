/*
 * Defines a request to the whisper controller that sends a command of type "select_recent" and
 * parses the reply into a Result holding the recent-whisper list. Request supplies a fixed
 * Command, the Result class to build and the controller, and SingleCommandRequest does the sending
 * and parsing.
 */
package com.ralvera.core.protocol.request.whisper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;
import com.ralvera.core.struct.TRecentWhisper;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public class SelectRecentWhispers {

    public static class Command extends AbstractCommand {

        @Override
        public String getType() {
            return "select_recent";
        }

    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    @NoArgsConstructor
    public static class Result extends CommandResult {

        @JsonProperty("data")
        private List<TRecentWhisper> whispers;

    }

    @lombok.Getter
    public static class Request extends SingleCommandRequest<Result> {

        private final Command command = new Command();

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
