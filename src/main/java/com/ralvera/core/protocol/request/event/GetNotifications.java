/*
 * Builds the "get_notifications" command for the event controller and turns its response into a
 * list of BaseEvent objects. A Request owns one Command for its whole life and exposes that
 * Command's ack_seq and ID through delegating getters and setters. Because of this, any change
 * made between sends applies to the same object that getCommand returns. The Result gets the
 * request's ObjectMapper through ResultWithObjectMapper and uses it to convert each raw node in
 * "data" into an event.
 */
package com.ralvera.core.protocol.request.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.protocol.request.AbstractCommand;
import com.ralvera.core.protocol.request.CommandResult;
import com.ralvera.core.protocol.request.SingleCommandRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.Validate;
import com.ralvera.BaseEvent;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class GetNotifications {

    // With NON_NULL, ack_seq is left out of the serialized command for as long as acknowledgment
    // is null.
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private static class Command extends AbstractCommand {

        @Getter
        @Setter
        @JsonProperty("ack_seq")
        private String acknowledgment;
        @JsonProperty("resource")
        public final String sessionID;

        public Command(String sessionID) {
            this.sessionID = Validate.notNull(sessionID);
        }

        @Override
        public String getType() {
            return "get_notifications";
        }
    }

    @Getter
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends Request.ResultWithObjectMapper {

        @JsonProperty("ack_seq")
        private String acknowledgment;
        /**
         * The list is created empty along with the object, so it stays empty rather than null when
         * "data" is missing, and setEvents guards the case where "data" is null.
         */
        private final List<BaseEvent> events = new ArrayList<>();

        // Converts the raw event nodes, skipping those that can't be mapped to an event
        @JsonProperty("data")
        protected void setEvents(List<JsonNode> eventNodes) {
            if (eventNodes != null) {
                for (JsonNode eventNode : eventNodes) {
                    // A node for which fromJson returns null is dropped, so events can be shorter
                    // than the data array: for example, three nodes with one unmappable node give
                    // two events.
                    BaseEvent event = BaseEvent.fromJson(eventNode, getObjectMapper());
                    if (event != null) {
                        events.add(event);
                    }
                }
            }
        }
    }

    public static class Request extends SingleCommandRequest<Result> {

        @EqualsAndHashCode(callSuper = true)
        public static class ResultWithObjectMapper extends CommandResult {

            /**
             * The mapper is taken from Request.getObjectMapper() when the result object is
             * constructed, so it is already set when Jackson later calls setEvents during
             * deserialization.
             */
            private final ObjectMapper objectMapper = Request.getObjectMapper();

            protected ObjectMapper getObjectMapper() {
                return objectMapper;
            }
        }

        private final Command command;

        public Request(String sessionID) {
            command = new Command(sessionID);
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

        public String getAcknowledgment() {
            return command.getAcknowledgment();
        }

        @Override
        public String getID() {
            return command.getID();
        }

        public String getType() {
            return command.getType();
        }

        public void setAcknowledgment(String acknowledgment) {
            command.setAcknowledgment(acknowledgment);
        }

        public void setID(String ID) {
            command.setID(ID);
        }
    }

}
