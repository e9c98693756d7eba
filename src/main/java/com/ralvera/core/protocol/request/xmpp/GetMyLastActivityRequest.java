package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.LastActivityManager;
import org.jivesoftware.smackx.packet.LastActivity;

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
    public LastActivity execute(Connection backend) throws XMPPException {
        // The bare JID drops the resource, so the query targets the account rather than this
        // session.
        String myBareJid = StringUtils.parseBareAddress(backend.getUser());
        // Blocks until the reply or the Smack timeout, and throws XMPPException on failure.
        LastActivity info = LastActivityManager.getLastActivity(backend, myBareJid);

        return info;
    }

}
