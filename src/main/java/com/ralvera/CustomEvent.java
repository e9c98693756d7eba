package com.ralvera;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics event with numeric attributes, for the crash reporter's log.
 */
public final class CustomEvent {
    private final String name;
    private final Map<String, Number> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
