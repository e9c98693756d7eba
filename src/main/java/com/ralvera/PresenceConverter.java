/*
 * Converts between Smack XMPP presence packets and the app's InstancePresence model, using a
 * server clock to move timestamps between server and local time. fromPresence takes the resource
 * as the instance id, the app extension for the mobile flag and call or room detail, the delay
 * stamp for the time, and the packet type and mode for the presence type. toPresence reverses
 * this, attaching the app extension and a delay stamp. fromLastActivity builds an offline presence
 * from a last-activity reply. forward and backward expose the two directions through the Converter
 * interface.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonPresenceInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

public final class PresenceConverter implements Converter {
    /**
     * A single shared mapper with no state of its own. The clock is bound as its second argument
     * each time toPresence runs.
     */
    private static final TimeMapper delayMapper = new TimeMapper();
    public final ServerClock clock;

    public PresenceConverter(ServerClock clock) {
        this.clock = clock;
    }

    public static InstancePresence fromLastActivity(LastActivity packet) {
        InstancePresence.Builder builder = InstancePresence.builder()
                .instanceId(XmppStringUtils.parseResource(packet.getFrom()))
                .mobile(false);
        // An idle time of -1 is treated as unknown and leaves the timestamp null.
        if (packet.getIdleTime() == -1) {
            builder.timestamp(null);
        } else {
            // The time comes from the device clock, not the server clock. Example:
            // 1,000,000,000,000 ms becomes 1,000,000,000 s; with an idle time of 300 s the
            // timestamp is 999,999,700 s.
            builder.timestamp(UnixTime.fromSeconds(TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS) -
                    packet.getIdleTime()));
        }
        builder.customStatus(packet.getStatusMessage());
        // The type is Offline whatever the packet says. Only the time and status come from the
        // reply.
        builder.type(InstancePresence.Type.Offline);

        return builder.build();
    }

    /**
     * Builds the app extension for an outgoing presence. OnCall carries the call opponent id and
     * InLiveRoom the room id. Away maps to auto-away, and every other type carries only the mobile
     * flag. An exception from any factory is swallowed and yields null.
     */
    @Nullable
    private static UnisonPresenceInfo toUnisonInfo(InstancePresence presence) {
        UnisonPresenceInfo unisonInfo = null;
        try {
            switch (presence.getType()) {
                case OnCall:
                    unisonInfo = UnisonPresenceInfo.forPhone(presence.callOpponentId, presence.mobile);
                    break;

                case InLiveRoom:
                    unisonInfo = UnisonPresenceInfo.forRoom(presence.liveRoomId, presence.mobile);
                    break;

                case Away:
                    unisonInfo = UnisonPresenceInfo.forAutoAway(presence.mobile);
                    break;

                // Covers Online, Offline and Unknown.
                default:
                    unisonInfo = UnisonPresenceInfo.forMobile(presence.mobile);
                    break;
            }
        } catch (Exception ignored) {

        }
        return unisonInfo;
    }

    /** The app's presence extension (mobile, call or live-room state), or null. */
    @Nullable
    static UnisonPresenceInfo getUnisonPresenceInfo(final Presence packet) {
        final Object extension = packet.getExtension(UnisonPresenceInfo.ELEMENT, UnisonPresenceInfo.NAMESPACE);
        // The instanceof check also turns a missing extension into null.
        return extension instanceof UnisonPresenceInfo ? (UnisonPresenceInfo) extension : null;
    }

    /** The XEP-0203 delay stamp of a presence sent earlier, or null. */
    @Nullable
    static DelayExtension getDelayExtension(final Presence packet) {
        final Object extension = packet.getExtension("delay", "urn:xmpp:delay");
        return extension instanceof DelayExtension ? (DelayExtension) extension : null;
    }

    @Nullable
    private static String getUnisonStatus(Presence packet) {
        UnisonPresenceInfo presenceInfo = getUnisonPresenceInfo(packet);
        // Its to field is what fromPresence reads as the call opponent id or the live-room id.
        return presenceInfo == null ? null : presenceInfo.to;
    }

    public final InstancePresence fromPresence(Presence packet) {
        InstancePresence.Builder builder = InstancePresence.builder()
                .instanceId(XmppStringUtils.parseResource(packet.getFrom()));
        UnisonPresenceInfo presenceInfo = getUnisonPresenceInfo(packet);
        // A presence without the app extension counts as not mobile.
        builder.mobile(presenceInfo != null && presenceInfo.mobile);

        DelayExtension timestampPacket = getDelayExtension(packet);
        // Without a delay stamp the presence is dated now on the local clock. With one, the stamp
        // is read as server time and converted to local time.
        builder.timestamp(timestampPacket == null ? UnixTime.ofMillis(clock.getLocalTime()) : UnixTime.ofMillis(clock.toLocalTime(timestampPacket.stamp.getTime())));
        builder.customStatus(packet.getStatus());
        final InstancePresence.Type resultType;
        // Mapping: unavailable gives Offline. Available with no mode, available or chat gives
        // Online. Away or xa gives Away. dnd is split by the extension. Any other packet type
        // gives Unknown.
        switch (packet.getType()) {
            case unavailable:
                resultType = InstancePresence.Type.Offline;
                break;
            case available:
                // An available presence with no mode is treated as plain online.
                if (packet.getMode() == null) {
                    resultType = InstancePresence.Type.Online;
                } else switch (packet.getMode()) {
                    case available:
                    case chat:
                        resultType = InstancePresence.Type.Online;
                        break;
                    case away:
                    case xa:
                        resultType = InstancePresence.Type.Away;
                        break;
                    case dnd:
                        // dnd is how toPresence encodes both calls and live rooms, so the
                        // extension's type tells them apart. dnd with no extension, or with
                        // another extension type, becomes Unknown.
                        UnisonPresenceInfo unisonPresenceInfo = getUnisonPresenceInfo(packet);
                        if (unisonPresenceInfo == null) {
                            resultType = InstancePresence.Type.Unknown;
                        } else switch (unisonPresenceInfo.type) {
                            case onphone:
                                resultType = InstancePresence.Type.OnCall;
                                break;
                            case inliveroom:
                                resultType = InstancePresence.Type.InLiveRoom;
                                break;
                            default:
                                resultType = InstancePresence.Type.Unknown;
                                break;
                        }
                        break;
                    default:
                        resultType = InstancePresence.Type.Unknown;
                        break;
                }
                break;
            default:
                resultType = InstancePresence.Type.Unknown;
        }
        builder.type(resultType);
        // The detail ids are filled only for the two types that carry them. Both come from the
        // extension's to field.
        switch (resultType) {
            case OnCall:
                builder.callOpponentId(getUnisonStatus(packet));
                break;
            case InLiveRoom:
                builder.liveRoomId(FlakeId.fromString(getUnisonStatus(packet)));
                break;
            default:
                break;
        }
        return builder.build();
    }

    @Override
    public final Object forward(Object input) {
        return fromPresence((Presence)input);
    }

    public final Presence toPresence(InstancePresence presence) {
        // Only Offline is sent as unavailable. Every other type, Unknown included, is sent as
        // available.
        Presence xmppPresence = new Presence(presence.getType() == InstancePresence.Type.Offline
                ? Presence.Type.unavailable : Presence.Type.available);
        xmppPresence.setStatus(presence.customStatus);
        final Presence.Mode xmppMode;
        // Both OnCall and InLiveRoom are sent as dnd, so the receiver needs the app extension to
        // tell them apart. Offline and Unknown get no mode.
        switch (presence.getType()) {
            case Away:
                xmppMode = Presence.Mode.away;
                break;
            case OnCall:
            case InLiveRoom:
                xmppMode = Presence.Mode.dnd;
                break;
            case Online:
                xmppMode = Presence.Mode.available;
                break;
            default:
                xmppMode = null;
                break;
        }
        xmppPresence.setMode(xmppMode);
        xmppPresence.addExtension(toUnisonInfo(presence));
        // A null timestamp adds no delay stamp. Otherwise the local time is converted to server
        // time through the bound clock.
        DelayExtension packetExtension = Optional.fromNullable(presence.timestamp)
                .transform(FunctionCombinators.bindSecond(delayMapper, clock))
                .orNull();
        xmppPresence.addExtension(packetExtension);
        return xmppPresence;
    }

    @Override
    public final Object backward(Object input) {
        return toPresence((InstancePresence) input);
    }

    /**
     * Turns a local UnixTime into a delay extension by converting its milliseconds to server time
     * with the given clock and wrapping them in a Date.
     */
    static final class TimeMapper implements BinaryFunction<UnixTime, ServerClock, DelayExtension> {
        private TimeMapper() {
        }

        @Override
        public final DelayExtension apply2(UnixTime time, ServerClock clock1) {
            return new DelayExtension(new Date(clock1.toServerTime(time.millis)));
        }
    }
}
