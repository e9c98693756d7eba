package com.ralvera;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Null-safe equality and toString helpers.
 */
public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equal(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equal(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equal(a, b);
    }

    public static MoreObjects.ToStringHelper toStringHelper(Object self) {
        return MoreObjects.toStringHelper(self);
    }
}
