/*
 * An Anchor that accepts any string, because isValid always returns true and of checks nothing.
 */
package com.ralvera;

public final class LenientAnchor extends Anchor {
    private LenientAnchor(final String value) {
        super(value);
    }

    public static LenientAnchor of(final String value) {
        return new LenientAnchor(value);
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
