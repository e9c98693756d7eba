/*
 * Builds the "bind" command for the event controller, which pairs a public instance ID with a
 * session ID and reads back a boolean result. A Request creates its Command once, in its
 * constructor. It then hands that Command, the Result class and the event controller to
 * SingleCommandRequest through the overridden hooks. Both IDs are required, so a null argument
 * fails when the Request is built rather than when it is sent.
 */
package com.ralvera.core.protocol.request.event;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.apache.commons.lang3.Validate;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class Bind {

    @Getter
    private static class Command extends AbstractCommand {

        @JsonProperty("public_instance_id")
        private final String instanceID;
        @JsonProperty("resource")
        private final String sessionID;

        public Command(String instanceID, String sessionID) {
            // Validate.notNull throws NullPointerException on null and otherwise returns the
            // value, so both fields are non-null once construction succeeds.
            this.instanceID = Validate.notNull(instanceID);
            this.sessionID = Validate.notNull(sessionID);
        }

        @Override
        public String getType() {
            return "bind";
        }
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {

        @JsonProperty("data")
        private boolean sessionOk;
    }

    public static class Request extends SingleCommandRequest<Result> {

        private final Command command;

        public Request(String instanceID, String sessionID) {
            command = new Command(instanceID, sessionID);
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
            return WiperApiConnection.Controller.event;
        }
    }
}
