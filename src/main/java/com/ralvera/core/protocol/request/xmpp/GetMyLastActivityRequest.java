package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

/**
 * XEP-0012 last activity request for the own bare JID.
 */
public final class GetMyLastActivityRequest implements XmppConnection.Request<LastActivity> {

    /**
     * Stateless, so a single shared instance serves every caller.
     */
    public static final GetMyLastActivityRequest INSTANCE = new GetMyLastActivityRequest();

    private GetMyLastActivityRequest() {

    }

    @Override
    public LastActivity execute(XMPPConnection backend) throws XMPPException, SmackException {
        // The bare JID drops the resource, so the query targets the account rather than this
        // session.
        String myBareJid = XmppStringUtils.parseBareJid(backend.getUser());
        // Blocks until the reply or the Smack timeout, and throws on failure (XMPPException, SmackException).
        LastActivity info = LastActivityManager.getInstanceFor(backend).getLastActivity(myBareJid);

        return info;
    }

}
