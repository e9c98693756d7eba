package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.xmpp.smack.extension.time.Time;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class GetServerTimeRequest implements XmppConnection.Request<Time> {

    @Override
    public Time execute(final Connection backend) throws XMPPException {
        // 1. make request
        Time requestTime = new Time();
        requestTime.setType(IQ.Type.GET);
        requestTime.setTo(backend.getServiceName());

        // 2. await response
        PacketCollector responseCollector = backend.createPacketCollector(new PacketIDFilter(requestTime.getPacketID()));
        backend.sendPacket(requestTime);
        Packet responsePacket = responseCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled even after a result so the collector stops holding packets on the connection.
        responseCollector.cancel();

        // 3. deal with response
        if (responsePacket == null) {
            throw new XMPPException("No response from server on time set.");
        }
        if (responsePacket.getError() != null) {
            throw new XMPPException(responsePacket.getError());
        }
        // An error-free reply of another class would otherwise fail at the cast below.
        if (!(responsePacket instanceof Time)) {
            throw new XMPPException("Unexpected stanza packet class: " + responsePacket.getClass().getCanonicalName());
        }

        return (Time) responsePacket;
    }

}
