/*
 * lookup from event type to the class that parses it, built once when the class loads and read by
 * BaseEvent.fromJson
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventTypeMapping {

    private static final Map<Event.Type, Class<? extends BaseEvent>> mapping = createMapping();

    private EventTypeMapping() {
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * keeps only types with a non-empty action name and an event class, so every other type later
     * maps to null
     */
    private static Map<Event.Type, Class<? extends BaseEvent>> createMapping() {
        Map<Event.Type, Class<? extends BaseEvent>> tmpMapping = new ConcurrentHashMap<>();
        for (Event.Type type: Event.Type.values()) {
            if (StringUtils2.isNotEmpty(type.getActionName()) && type.getEventClass() != null) {
                tmpMapping.put(type, type.getEventClass());
            }
        }
        return tmpMapping;
    }

    public static Class<? extends BaseEvent> mapEventToClass(Event.Type eventType) {
        if (eventType != null) {
            // linear scan comparing enum constants by identity; a null or unmapped type returns
            // null
            for (Map.Entry<Event.Type, Class<? extends BaseEvent>> entry: mapping.entrySet()) {
                if (entry.getKey() == eventType) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

}
