/*
 * Converts between the app's InstancePresence model and Smack presence packets, and turns a
 * LastActivity reply into an offline presence. Outgoing packets get their type and mode from the
 * two shared converters, the custom status, an info extension, and a delay extension. The info
 * extension carries the mobile flag and any call or room target. The delay extension holds the
 * presence timestamp shifted into server time. Incoming packets are read the other way: the
 * instance id is the sender's resource, and the timestamp comes from the delay stamp mapped
 * through the server time supplier. The supplier is the only state each instance holds.
 */
package com.ralvera.client.presence.converters;

import com.ralvera.FlakeId;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.DelayExtension;
import com.ralvera.JidUtils;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;
import com.ralvera.UnixTime;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

public class PresenceConverter {

    /**
     * Idle-time value meaning the reply gave no idle time; the resulting presence then has a null
     * timestamp.
     */
    private static final long TIMESTAMP_UNKNOWN = -1;

    public PresenceConverter(ServerTimeSupplier serverTimeSupplier) {
        this.serverTimeSupplier = serverTimeSupplier;
    }

    // Public Interface ============================================================================

    public Presence toPacket(InstancePresence instancePresence) {
        Presence presence = new Presence(typeConverter.toPresenceType(instancePresence));
        presence.setStatus(instancePresence.customStatus);
        presence.setMode(modeConverter.toPresenceMode(instancePresence));

        // Either helper can return null: the info helper when a factory call throws, and the delay
        // helper when the presence has no timestamp.
        presence.addExtension(createUnisonPresenceInfoExtension(instancePresence));
        presence.addExtension(createDelayExtension(instancePresence));

        return presence;
    }

    public InstancePresence fromPacket(Presence presence) {
        InstancePresence.Builder builder = InstancePresence.builder();

        // Takes the resource part of the sender's JID, so "user@host/abc" gives the instance id
        // "abc".
        builder.instanceId(XmppStringUtils.parseResource(presence.getFrom()));
        builder.mobile(isMobile(presence));
        builder.timestamp(getTimestamp(presence));

        builder.customStatus(presence.getStatus());
        InstancePresence.Type type = modeConverter.toInstancePresenceType(presence);
        builder.type(type);

        // Only OnCall and InLiveRoom read the info extension's target. The same string is a call
        // opponent id in one case and a parsed FlakeId in the other, and it is null when the
        // extension is absent.
        switch (type) {
        case OnCall:
            builder.callOpponentId(getWith(presence));
            break;

        case InLiveRoom:
            builder.liveRoomId(FlakeId.fromString(getWith(presence)));
            break;

        default:
            break;
        }

        return builder.build();
    }

    public InstancePresence fromPacket(LastActivity lastActivity) {
        InstancePresence.Builder builder = InstancePresence.builder();

        builder.instanceId(XmppStringUtils.parseResource(lastActivity.getFrom()));
        builder.mobile(false);

        // An idle time is turned into an absolute time using the device clock, not the server time
        // supplier. For example, now = 1,000,000 s and idle = 300 s gives 999,700 s.
        if (lastActivity.getIdleTime() == TIMESTAMP_UNKNOWN) {
            builder.timestamp(null);
        } else {
            long idleSince = TimeUnit.SECONDS.convert(System.currentTimeMillis(),
                TimeUnit.MILLISECONDS) - lastActivity.getIdleTime();
            builder.timestamp(UnixTime.fromSeconds(idleSince));
        }

        builder.customStatus(lastActivity.getStatusMessage());
        // A last-activity reply always becomes a non-mobile Offline presence.
        builder.type(InstancePresence.Type.Offline);

        return builder.build();
    }

    // ID Helpers ==================================================================================

    private boolean isMobile(Presence p) {
        UnisonPresenceInfo info = PresenceUtils.getPresenceInfo(p);
        // False both when the extension is missing and when it could not be read as
        // UnisonPresenceInfo.
        return info != null && info.mobile;
    }

    @Nullable
    private String getWith(Presence p) {
        UnisonPresenceInfo info = PresenceUtils.getPresenceInfo(p);
        return (info == null) ? null : info.to;
    }

    @Nullable
    private UnixTime getTimestamp(Presence p) {
        DelayExtension delay = PresenceUtils.getDelay(p);
        // With no delay stamp the presence counts as current; otherwise the stamp is mapped
        // through toLocalTime, mirroring toServerTime in createDelayExtension.
        return (delay == null) ?
                UnixTime.ofMillis(serverTimeSupplier.toLocalTime()) :
                UnixTime.ofMillis(serverTimeSupplier.toLocalTime(delay.stamp.getTime()));
    }

    // Extensions Helpers ==========================================================================

    @Nullable
    private UnisonPresenceInfo createUnisonPresenceInfoExtension(InstancePresence p) {
        UnisonPresenceInfo info = null;

        // Any exception from a factory call is swallowed, so the packet is sent without an info
        // extension.
        try {
            // OnCall carries the call opponent id, InLiveRoom the room id, and Away the auto-away
            // marker; every other type carries only the mobile flag.
            switch (p.getType()) {
            case OnCall:
                info = UnisonPresenceInfo.forPhone(p.callOpponentId, p.mobile);
                break;

            case InLiveRoom:
                info = UnisonPresenceInfo.forRoom(p.liveRoomId, p.mobile);
                break;

            case Away:
                info = UnisonPresenceInfo.forAutoAway(p.mobile);
                break;

            default:
                info = UnisonPresenceInfo.forMobile(p.mobile);
                break;
            }

        } catch (Exception e) {
            // Do nothing
        }

        return info;
    }

    @Nullable
    private DelayExtension createDelayExtension(InstancePresence p) {
        DelayExtension delay;

        if (p.timestamp == null) {
            delay = null;

        } else {
            long localMillisecondsTime = p.timestamp.millis;
            Date serverCorrectedDate = new Date(serverTimeSupplier.toServerTime(localMillisecondsTime));
            delay = new DelayExtension(serverCorrectedDate);
        }

        return delay;
    }

    // Private =====================================================================================

    private final ServerTimeSupplier serverTimeSupplier;

    /**
     * Both converters hold no fields, so all instances share one copy of each.
     */
    private final static PresenceModeConverter modeConverter = new PresenceModeConverter();
    private final static PresenceTypeConverter typeConverter = new PresenceTypeConverter();

}
