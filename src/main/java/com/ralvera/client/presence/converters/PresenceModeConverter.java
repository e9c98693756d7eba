/*
 * Maps InstancePresence types to XMPP presence modes and back. Reading a packet starts from its
 * type: unavailable becomes Offline and available is refined by its mode. A dnd mode is further
 * resolved through the info extension's own type, and anything unrecognised becomes Unknown.
 */
package com.ralvera.client.presence.converters;

import com.ralvera.client.presence.InstancePresence;
import com.ralvera.client.presence.InstancePresence.Type;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;

public class PresenceModeConverter {

    @Nullable
    public Mode toPresenceMode(InstancePresence presence) {
        Mode mode;

        switch (presence.getType()) {
        case Online:
            mode = Mode.available;
            break;

        // Both share dnd, so reading a packet back needs the info extension to tell them apart.
        case OnCall:
        case InLiveRoom:
            mode = Mode.dnd;
            break;

        case Away:
            mode = Mode.away;
            break;

        // Null leaves the mode unset; offline is expressed by the unavailable packet type that
        // PresenceTypeConverter chooses.
        case Offline:
        default:
            mode = null;
            break;
        }

        return mode;
    }

    public Type toInstancePresenceType(Presence presence) {
        Type type;

        switch (presence.getType()) {
        case available:
            type = toInstancePresenceTypeByMode(presence);
            break;

        case unavailable:
            type = Type.Offline;
            break;

        // Other packet types, such as subscription requests, probes or errors, map to Unknown.
        default:
            type = Type.Unknown;
            break;
        }

        return type;
    }

    // Private =====================================================================================

    private Type toInstancePresenceTypeByMode(Presence presence) {
        Type type;

        // An absent mode is plain availability in XMPP, so it reads as Online.
        if (presence.getMode() == null) {
            type = Type.Online;

        } else {
            switch (presence.getMode()) {
            case available:
            case chat:
                type = Type.Online;
                break;

            case dnd:
                // Gives Unknown when the info extension is missing or its type is neither onphone
                // nor inliveroom.
                type = toInstancePresenceType(PresenceUtils.getPresenceInfo(presence));
                break;

            case away:
            // Extended away is folded into Away.
            case xa:
                type = Type.Away;
                break;

            default:
                type = Type.Unknown;
                break;
            }
        }

        return type;
    }

    private Type toInstancePresenceType(@Nullable UnisonPresenceInfo presenceInfo) {
        Type type;

        if (presenceInfo == null) {
            type = Type.Unknown;

        } else {
            switch (presenceInfo.type) {
            case onphone:
                type = Type.OnCall;
                break;

            case inliveroom:
                type = Type.InLiveRoom;
                break;

            default:
                type = Type.Unknown;
                break;
            }
        }

        return type;
    }

}
