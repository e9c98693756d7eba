/*
 * Sends a typing-state message built by the caller, after setting the connection's user as its
 * sender, and awaits no reply.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import com.ralvera.GeneralUtils;

@lombok.RequiredArgsConstructor
public class SendTypingStateRequest implements XmppConnection.Request<Void> {

    private final Message message;

    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        // The sender is set when execute runs and replaces any earlier value on the caller's
        // message object.
        message.setFrom(backend.getUser());
        backend.sendStanza(message);

        return GeneralUtils.nullVoid;
    }

}
