/*
 * Wraps a positive long that identifies a room message, built from a long or a decimal string and
 * serialized as its number. parse and the PARSER function both go through fromLong, which throws
 * on zero or negative values.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.Nonnull;

public class RoomMessageId extends NumericId<RoomMessageId> {
    public static final Function<String, RoomMessageId> PARSER = new RoomMessageIdParser();

    private RoomMessageId(final long value) {
        super(value);
    }

    /**
     * Unlike fromLong, not marked as a JSON creator; non-numeric text fails in Long.parseLong with
     * NumberFormatException.
     */
    public static RoomMessageId parse(final String value) {
        return fromLong(Long.parseLong(value));
    }

    @JsonCreator
    public static RoomMessageId fromLong(final long roomMessageId) {
        RoomMessageId result = new RoomMessageId(roomMessageId);
        if (!result.isPositive()) {
            throw new IllegalArgumentException("Invalid RoomMessageID value " + roomMessageId);
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else {
            // True only when the other object is a RoomMessageId with the same value.
            return (o instanceof RoomMessageId) && (this instanceof RoomMessageId) && super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode() + 59;
    }

    static final class RoomMessageIdParser implements Function<String, RoomMessageId> {
        private RoomMessageIdParser() {
        }

        @Override
        public RoomMessageId apply(@Nonnull final String input) {
            return parse(input);
        }
    }
}
