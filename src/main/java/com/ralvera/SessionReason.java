/*
 * Represents a session-end reason as an element whose name is the reason string, with ten
 * predefined reasons and room for others. Each instance is an anonymous subclass that returns its
 * string from toString. Equality, hashing and XML output all derive from that string.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jivesoftware.smack.packet.Element;

public abstract class SessionReason
        implements Element
{

    public static final SessionReason success = createCustom("success");

    public static final SessionReason busy = createCustom("busy");
    public static final SessionReason decline = createCustom("decline");

    public static final SessionReason cancel = createCustom("cancel");
    public static final SessionReason timeout = createCustom("timeout");
    public static final SessionReason gone = createCustom("gone");

    public static final SessionReason connectivityError = createCustom("connectivity-error");
    public static final SessionReason reconnectSession = createCustom("reconnect-session");
    public static final SessionReason alternativeSession = createCustom("alternative-session");

    public static final SessionReason blocked = createCustom("blocked");


    /**
     * Must come after the constants above; declared earlier, it would see them as null during
     * static initialization, and ImmutableSet.of would throw.
     */
    public static final Set<SessionReason> knownReasons = ImmutableSet.of(
            success,
            busy, decline,
            cancel, timeout, gone,
            connectivityError, reconnectSession, alternativeSession,
            blocked
    );


    /**
     * A known reason matched by StringUtils2.equalsIgnoreCase returns that constant, so BUSY
     * yields busy itself; any other input becomes a new reason holding the string exactly as
     * given.
     */
    public static SessionReason fromString(final String sessionReason) {
        for (final SessionReason reason : knownReasons) {
            if (StringUtils2.equalsIgnoreCase(reason.toString(), sessionReason)) {
                return reason;
            }
        }

        return createCustom(sessionReason);
    }

    private static SessionReason createCustom(final String reason) {
        return new SessionReason() {

            @Override
            public final String toString() {
                return reason;
            }

        };
    }


    @Override
    public boolean equals(final Object o) {
        // Instances created separately with the same string are equal, so a custom "busy" equals
        // the busy constant.
        return (o instanceof SessionReason) && StringUtils2.areEqual(toString(), o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public abstract String toString();

    @Override
    public CharSequence toXML() {
        // For busy this gives <reason><busy/></reason>.
        return "<reason><" + toString() + "/></reason>";
    }

}
