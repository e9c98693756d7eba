/*
 * Sends one XEP-0012 get IQ per JID and returns at once, and any replies are not collected by this
 * call.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import com.ralvera.GeneralUtils;

/**
 * XEP-0012 last activity request, sent for each of the given JIDs without awaiting responses.
 */
public class GetLastActivityRequest implements XmppConnection.Request<Void> {

    /**
     * The list is held as given, not copied, so changes the caller makes to it before execute runs
     * change which JIDs are queried.
     */
    private final List<String> jidList;

    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        // Requests go out in list order, and an empty list sends nothing. If one send throws
        // NotConnectedException, the loop stops and later JIDs get no request.
        for (String jid : jidList) {
            requestLastActivity(backend, jid);
        }

        return GeneralUtils.nullVoid;
    }

    private void requestLastActivity(XMPPConnection backend, String jid) throws SmackException.NotConnectedException {
        LastActivity activityRequest = new LastActivity();
        // A new LastActivity packet is built for each JID, so no stanza is shared between sends.
        activityRequest.setType(IQ.Type.get);
        activityRequest.setTo(jid);

        backend.sendStanza(activityRequest);
    }

    public GetLastActivityRequest(List<String> jidList) {
        this.jidList = jidList;
    }

}
