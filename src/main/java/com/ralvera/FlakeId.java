/*
 * Wraps an id string that is valid only when it has text and is exactly 11 bytes in UTF-8, and is
 * serialized to JSON as the bare string. fromString and random build and validate instances;
 * CONVERTER and the FROM_STRING and TO_STRING functions expose the same parsing and printing for
 * Guava-style code. Subclasses can override isValid to change what counts as valid.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.UnsupportedEncodingException;
import com.google.common.base.Function;

public class FlakeId implements Comparable<Object> {
    public static final Converter<String, FlakeId> CONVERTER = new Converter<String, FlakeId>() {
        @Override
        public FlakeId forward(final String source) {
            return fromString(source);
        }

        @Override
        public String backward(final FlakeId target) {
            return target.toString();
        }
    };
    public static final Function<String, FlakeId> FROM_STRING = Converters.forwardFunction(CONVERTER);
    public static final Function<FlakeId, String> TO_STRING = Converters.backwardFunction(CONVERTER);

    private final String value;

    protected FlakeId(final String value) {
        this.value = value;
    }

    public static FlakeId random() {
        // Generates 11 characters and runs them through the same validation as any parsed string.
        return fromString(RandomStrings.generate(11));
    }

    @JsonCreator
    public static FlakeId fromString(final String value) {
        final FlakeId result = new FlakeId(value);

        if (!result.isValid()) {
            throw new IllegalArgumentException("Invalid UFlakeID value " + value);
        }

        return result;
    }

    public boolean isValid() {
        boolean valid = false;

        try {
            // Counts bytes, not characters: an 11-character ASCII value passes, while 11
            // characters that include a two-byte character such as é make 12 bytes and fail.
            valid = TextUtils2.hasText((CharSequence) value) && (value.getBytes("UTF-8").length == 11);
        } catch (final UnsupportedEncodingException ignored) {
            /* NOP */
        }

        return valid;
    }

    public final int compareWith(final FlakeId other) {
        return value.compareTo(other.value);
    }

    public final boolean startsWith(final String prefix) {
        return value.startsWith(prefix);
    }

    @Override
    public int compareTo(final Object o) {
        // Throws ClassCastException unless o is a FlakeId; the order is plain String.compareTo on
        // the values.
        return compareWith((FlakeId) o);
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof FlakeId) ? value.equals(((FlakeId) obj).value) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }
}
