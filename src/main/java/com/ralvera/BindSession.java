/*
 * Builds a "bind" command that pairs a public instance ID with a session ID, tagged with the event
 * controller, and reads back the server time and whether the session exists. Request creates one
 * BindCommand in its constructor and hands it, the controller and the Result class to its
 * TypedApiRequest base. BindCommand is serialized by Jackson from its annotated fields, and
 * Result's "data" object is built through BindResultData's annotated constructor.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import com.google.common.base.Preconditions;

public final class BindSession {
    public final static class Request extends TypedApiRequest<Result> {
        private final BindCommand command;


        /**
         * Both IDs are null-checked inside BindCommand, so a null argument fails here, before the
         * request object is usable.
         */
        public Request(String publicInstanceID, String sessionID) {
            this.command = new BindCommand(publicInstanceID, sessionID);
        }

        @Override
        protected final ApiCommand getCommand() {
            return command;
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.event;
        }

        @Override
        protected final Class<? extends Result> getResultClass() {
            return Result.class;
        }

    }

    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult {
        @Getter
        @JsonProperty("data")
        private BindResultData data;
    }

    @Value
    public static final class BindResultData {
        /**
         * Date-time from the server.
         */
        @JsonProperty("time")
        private final Timestamp serverDateTime;

        @JsonProperty("session_exists")
        private final boolean sessionExists;

        /**
         * Jackson builds the immutable value through this constructor; under Jackson's default
         * settings a missing "session_exists" key gives false, because the parameter is a
         * primitive.
         */
        @JsonCreator
        public BindResultData(@JsonProperty("time") Timestamp serverDateTime,
                              @JsonProperty("session_exists") boolean sessionExists) {
            this.sessionExists = sessionExists;
            this.serverDateTime = serverDateTime;
        }

        @Override
        public final String toString() {
            return "Bind.ResultData(serverDateTime=" + getServerDateTime() + ", sessionExists=" + isSessionExists()
                    + ")";
        }
    }

    @Getter
    static final class BindCommand extends ApiCommand {
        public BindCommand(String publicInstanceID, String sessionID) {
            this.instanceID = Preconditions.checkNotNull(publicInstanceID);
            this.sessionID = Preconditions.checkNotNull(sessionID);
        }

        @Override
        public final String getType() {
            return "bind";
        }

        @JsonProperty("public_instance_id")
        private final String instanceID;
        /**
         * The session ID travels under the "resource" key, not under a key named after the
         * session.
         */
        @JsonProperty("resource")
        private final String sessionID;
    }
}
