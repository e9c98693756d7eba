/*
 * A FlakeId that also accepts the two sentinel strings $oldest and $newest. fromString returns the
 * shared OLDEST or NEWEST constant for those strings; any other string must pass the FlakeId rule
 * or it throws.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;

public class Anchor extends FlakeId {
    public static final Anchor OLDEST = new Anchor("$oldest");
    public static final Anchor NEWEST = new Anchor("$newest");

    protected Anchor(final String value) {
        super(value);
    }

    public static Anchor fromFlakeId(final FlakeId flake) {
        // Copies the flake's string without calling isValid.
        return new Anchor(flake.toString());
    }

    @JsonCreator
    public static Anchor fromString(final String value) {
        final Anchor result;

        if ("$oldest".equals(value)) {
            result = OLDEST;
        } else if ("$newest".equals(value)) {
            result = NEWEST;
        } else {
            result = new Anchor(value);

            // This is the overridden isValid, so here it falls through to the FlakeId check.
            if (!result.isValid()) {
                throw new IllegalArgumentException("Invalid UAnchor value " + value);
            }
        }

        return result;
    }

    @Override
    public boolean isValid() {
        return "$oldest".equals(toString()) || "$newest".equals(toString()) || super.isValid();
    }
}
