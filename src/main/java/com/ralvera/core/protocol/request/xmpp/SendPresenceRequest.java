/*
 * Sends a presence stanza built by the caller, first setting the connection's user as the sender,
 * and waits for no reply.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import com.ralvera.GeneralUtils;

@lombok.RequiredArgsConstructor
@lombok.Getter
public class SendPresenceRequest implements XmppConnection.Request<Void> {

    private final Presence presence;

    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        // Overwrites any sender already set. The stanza is changed in place, so the change is also
        // visible through the Lombok getter.
        presence.setFrom(backend.getUser());
        backend.sendStanza(presence);
        return GeneralUtils.nullVoid;
    }

}
