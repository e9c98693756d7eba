package com.ralvera;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event as handed to {@link EventTracker}: a name and its attributes in the order
 * they were put (a later put of the same name replaces the value).
 */
public final class TrackedEvent {
    public final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TrackedEvent(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public TrackedEvent putAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public TrackedEvent putAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    public ImmutableMap<String, Object> getAttributes() {
        return ImmutableMap.copyOf(attributes);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
