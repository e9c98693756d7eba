/*
 * Builds a "get_notifications" request for one session on the event controller and turns the reply
 * into a list of typed events plus an acknowledgment sequence. Request wraps a single
 * GetNotificationsCommand and forwards its ID, type and acknowledgment accessors to it, so setting
 * them on the request changes the command itself. The command and Result both use the "ack_seq"
 * key for the acknowledgment. Result inherits an ObjectMapper from ResultWithMapper and uses it
 * while Jackson fills the "data" array, converting each node through BaseEvent.fromJson.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

public final class GetNotifications {
    public final static class Request extends TypedApiRequest<Result> {
        private final GetNotificationsCommand command;

        public Request(String sessionID) {
            command = new GetNotificationsCommand(sessionID);
        }

        public final String getAcknowledgment() {
            return command.getAcknowledgment();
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
        public String getID() {
            return this.command.getID();
        }

        @Override
        protected final Class<? extends Result> getResultClass() {
            return Result.class;
        }

        public String getType() {
            return this.command.getType();
        }

        /**
         * Stores the value on the command; because the command class uses NON_NULL inclusion,
         * leaving it null omits "ack_seq" from the serialized command.
         */
        public final void setAcknowledgment(String seq) {
            this.command.setAcknowledgment(seq);
        }

        public void setID(String id) {
            this.command.setID(id);
        }

        @EqualsAndHashCode(callSuper = true)
        public static class ResultWithMapper extends CommandResult {

            /**
             * Initialized when the result object is constructed, which happens before Jackson
             * calls setEvents, so the mapper is ready when the data nodes are converted.
             */
            @Getter(AccessLevel.PROTECTED)
            private final ObjectMapper objectMapper = Request.getObjectMapper();
        }
    }

    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class Result extends Request.ResultWithMapper {
        @Getter
        private final List<BaseEvent> events = new ArrayList();

        @Getter
        @JsonProperty("ack_seq")
        private String acknowledgment;

        /**
         * Jackson routes the "data" array through this setter rather than into a field; a null or
         * absent array leaves events empty, and each call appends to the same final list instead
         * of replacing it.
         */
        @JsonProperty("data")
        protected void setEvents(List<JsonNode> nodes) {
            if (nodes == null) return;

            for (JsonNode node : nodes) {
                // nodes that do not map to an event are skipped
                BaseEvent event = BaseEvent.fromJson(node, getObjectMapper());
                if (event == null) continue;

                events.add(event);
            }
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    static final class GetNotificationsCommand extends ApiCommand {
        public GetNotificationsCommand(String sessionID) {
            this.sessionID = Preconditions.checkNotNull(sessionID);
        }

        @Getter
        @Setter
        @JsonProperty("ack_seq")
        private String acknowledgment;

        @JsonProperty("resource")
        public final String sessionID;

        @Override
        public final String getType() {
            return "get_notifications";
        }
    }

}
