/*
 * Asks the XMPP service for its time with a get Time IQ and waits synchronously for the matching
 * reply. A collector filtered on the request's stanza id is registered before the send, so a fast
 * reply cannot be missed. The finally block cancels the collector whether the send succeeds or
 * not. The reply is then checked for timeout, error and type before it is returned.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.xmpp.smack.extension.time.Time;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class GetServerTimeRequest implements XmppConnection.Request<Time> {

    @Override
    public Time execute(final XMPPConnection backend) throws XMPPException, SmackException {
        // 1. make request
        Time requestTime = new Time();
        requestTime.setType(IQ.Type.get);
        // The IQ is addressed to the service domain, so the server itself answers.
        requestTime.setTo(backend.getServiceName());

        // 2. await response
        PacketCollector responseCollector = backend.createPacketCollector(new StanzaIdFilter(requestTime.getStanzaId()));
        Stanza responsePacket;
        try {
            backend.sendStanza(requestTime);
            // Waits up to Smack's default reply timeout, and nextResult returns null if no
            // matching stanza arrives in that time.
            responsePacket = responseCollector.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
        } finally {
            // Cancelling removes the collector from the connection; without this, each call would
            // leave a collector registered.
            responseCollector.cancel();
        }

        // 3. deal with response
        if (responsePacket == null) {
            throw new SmackException("No response from server on time set.");
        }
        // An error reply carries the same stanza id, so it is checked before the type test and
        // raised as XMPPErrorException.
        if (responsePacket.getError() != null) {
            throw new XMPPException.XMPPErrorException(responsePacket.getError());
        }
        // Guards the cast below: a stanza with a matching id that is not a Time is reported rather
        // than cast.
        if (!(responsePacket instanceof Time)) {
            throw new SmackException("Unexpected stanza packet class: " + responsePacket.getClass().getCanonicalName());
        }

        return (Time) responsePacket;
    }

}
