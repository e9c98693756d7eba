/*
 * Maps the call actions start and end to lowercase XML text and back, using the US locale for case
 * conversion.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import java.util.Locale;

public enum CallAction {
    START,
    END;


    public final String getValue() {
        return name().toLowerCase(Locale.US);
    }

    public static CallAction fromXml(String value) {
        // Input is uppercased first, so "Start" also matches. Unknown text makes valueOf throw
        // IllegalArgumentException.
        return valueOf(value.toUpperCase(Locale.US));
    }

}
