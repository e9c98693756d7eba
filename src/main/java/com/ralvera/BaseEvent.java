/*
 * root of the JSON-backed events. fromJson resolves the concrete class from the "entity" and
 * "event" fields through EventTypeMapping, then lets Jackson bind the whole node to that class.
 * Each subclass creator passes "version" up here, and "is_last_version" only triggers a warning
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.connection.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fields such as "entity" and "event" have no matching property in a subclass, so they must be
 * skipped when the node is bound
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BaseEvent implements Event {

    private static final Logger log = LoggerFactory.getLogger(BaseEvent.class);

    private static final String ENTITY_FIELD = "entity";
    private static final String EVENT_FIELD = "event";

    private final String version;

    @JsonCreator
    public BaseEvent(@JsonProperty("version") String version) {
        this.version = version;
    }

    public static BaseEvent fromJson(JsonNode node, ObjectMapper mapper) {
        Type eventType = Type.forEntityAndAction(
            node.get(ENTITY_FIELD).asText(),
            node.get(EVENT_FIELD).asText()
        );

        Class<? extends BaseEvent> eventClass = EventTypeMapping.mapEventToClass(eventType);
        // a type with no mapped class, or a node that fails to parse, yields null, so callers must
        // handle a missing event
        if (eventClass != null) {
            try {
                return mapper.treeToValue(node, eventClass);
            } catch (JsonProcessingException ex) {
                log.error("Got exception while parsing Events {}", GeneralUtils.describeThrowable(ex));
            }
        }

        return null;
    }

    /**
     * Jackson calls this setter after the creator has run, so version is already set when the
     * warning logs it
     */
    @JsonProperty("is_last_version")
    protected void checkForLastVersion(boolean lastVersion) {
        if (!lastVersion) {
            log.warn("Warning: Event protocol version is not the latest one. Current event version is: {}", version);
        }
    }

    public String getVersion() {
        return version;
    }

}
