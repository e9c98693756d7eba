/*
 * Static lookups of the info and delay extensions on a presence packet, returning null when an
 * extension is absent or is parsed into an unexpected class.
 */
package com.ralvera.client.presence.converters;

import com.ralvera.DelayExtension;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;
import com.ralvera.utils.CodeStyle;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Presence;

public final class PresenceUtils {

    private PresenceUtils() {
        CodeStyle.stub();
    }

    @Nullable
    public static UnisonPresenceInfo getPresenceInfo(Presence p) {
        UnisonPresenceInfo extension = null;

        try {
            // A ClassCastException means the element under this name and namespace was parsed into
            // another class, so null is returned.
            extension = (UnisonPresenceInfo) p.getExtension("info", "jabber:info:unison");
        } catch (ClassCastException cce) {
            // Do nothing
        }

        return extension;
    }

    @Nullable
    public static DelayExtension getDelay(Presence p) {
        DelayExtension delay;

        try {
            // The current delay namespace is tried first and the legacy one only when it is
            // absent; a cast failure in either yields null.
            if ((delay = (DelayExtension) p.getExtension("delay", "urn:xmpp:delay")) == null) {
                delay = getLegacyDelay(p);
            }

        } catch (ClassCastException cce) {
            delay = null;
        }

        return delay;
    }

    @Nullable
    private static DelayExtension getLegacyDelay(Presence p) {
        return (DelayExtension) p.getExtension("x", "jabber:x:delay");
    }

}
