/*
 * Immutable value event carrying a sender string, a typing flag and a whisper flag. Lombok makes
 * the fields private and final and generates getters, toString, equals and hashCode. The private
 * constructor leaves the static of method as the only way to build one.
 */
package com.ralvera.core.protocol.event.xmpp;

import static lombok.AccessLevel.PRIVATE;

import com.ralvera.core.connection.Event;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PRIVATE, makeFinal = true) @Getter @ToString @EqualsAndHashCode
public final class TypingEvent implements Event {

    /**
     * Returns the constant TypingEvent type whatever the field values are.
     */
    public Type getType() {
        return Type.TypingEvent;
    }

    String  from;
    boolean typing;
    boolean whisper;

    private TypingEvent(final String from, final boolean typing, final boolean whisper) {
        this.from = from;
        this.typing  = typing;
        this.whisper = whisper;
    }

    public static TypingEvent of(final String from, final boolean typing, final boolean whisper) {
        return new TypingEvent(from, typing, whisper);
    }

}
