/*
 * Avatar sizes, each carrying a string form (a pixel count or "original") that toString returns
 * and fromString maps back.
 */
package com.ralvera.core.type;

import com.ralvera.StringUtils2;

public enum UAvatarSize {
    px_48("48"),
    px_64("64"),
    px_72("72"),
    px_96("96"),
    px_128("128"),
    px_152("152"),
    px_256("256"),
    original("original")
    ;

    private final String sizeString;

    UAvatarSize(String sizeString) {
        this.sizeString = sizeString;
    }

    /**
     * Scans the sizes in declaration order, comparing with StringUtils2.equal, and returns null
     * when no size string matches, e.g. "100".
     */
    public static UAvatarSize fromString(String aString) {
        for (UAvatarSize aSize : UAvatarSize.values()) {
            if (StringUtils2.equal(aSize.sizeString, aString)) {
                return aSize;
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return this.sizeString;
    }
}
