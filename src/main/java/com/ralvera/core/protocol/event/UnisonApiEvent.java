/*
 * Base for JSON protocol events. Jackson fills version, to and dataset, passes is_last_version to
 * checkForLastVersion, and ignores unknown fields. fromJson reads the entity and event text
 * fields, maps that pair to an event type, and maps the type to a concrete class through
 * EventTypeMapping. It then binds the whole tree to that class. An unmapped type or a binding
 * error yields null instead of an exception.
 */
package com.ralvera.core.protocol.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.EventTypeMapping;
import com.ralvera.core.connection.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class UnisonApiEvent implements Event {

    private static final String EVENT_FIELD = "event";
    private static final String ENTITY_FIELD = "entity";

    private static final Logger log = LoggerFactory.getLogger(UnisonApiEvent.class);

    @JsonIgnoreProperties(ignoreUnknown = true)
    public enum DataSetType {
        full
    }

    @JsonProperty("version")
    private String version;

    @JsonProperty("to")
    private String to;

    @JsonProperty("dataset")
    private DataSetType dataSetType;

    @JsonProperty("is_last_version")
    protected void checkForLastVersion(boolean isLastVersion) {
        if(!isLastVersion)
            log.warn("Warning: Event protocol version is not the latest one. Current event version is: {}", version);
    }

    public static UnisonApiEvent fromJson(JsonNode json, ObjectMapper mapper) {
        // Precondition: both entity and event must be present, because json.get returns null for a
        // missing field and asText is then called on it.
        final Class<? extends Event> eventClass = EventTypeMapping.mapEventToClass(Event.Type.forEntityAndAction(json.get(ENTITY_FIELD).asText(), json.get(EVENT_FIELD).asText()));
        if (eventClass != null) {
            try {
                return (UnisonApiEvent) mapper.treeToValue(json, eventClass);
            } catch (JsonProcessingException e) {
                log.error("Got exception while parsing Events", e);
            }
        }
        return null;
    }

    public DataSetType getDataSetType() {
        return dataSetType;
    }

    public String getTo() {
        return to;
    }

    public String getVersion() {
        return version;
    }

}
