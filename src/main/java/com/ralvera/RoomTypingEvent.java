/*
 * JSON-mapped typing notice holding an untyped "data" list; it uses only a getter, so equality
 * stays whatever the base class provides.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;

@Getter
public final class RoomTypingEvent extends BaseEvent {

    private final List<Object> data;

    public RoomTypingEvent(@JsonProperty("version") String version,
                           @JsonProperty("data") List<Object> data) {
        super(version);
        // A missing or null list becomes an immutable empty one, so getData never returns null.
        this.data = ObjectUtils.defaultIfNull(data, Collections.emptyList());
    }

    @Override
    public Type getType() {
        return Type.RoomTyping;
    }
}
