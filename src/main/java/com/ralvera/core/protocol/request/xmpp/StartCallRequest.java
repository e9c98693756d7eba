/*
 * Announces the start of a call by sending one calls-info IQ, built from the call details, to the
 * service. It returns without waiting for a reply, and EndCallRequest sends the matching end event
 * the same way.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.xmpp.smack.extension.unison.CallsInfoIQ;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonCallsInfo;
import com.ralvera.core.struct.CallInfo;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import com.ralvera.GeneralUtils;

public class StartCallRequest implements XmppConnection.Request<Void> {

    private final CallInfo callInfo;


    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        UnisonCallsInfo startCallEvent = UnisonCallsInfo.createStartCallEvent(this.callInfo);
        // The sender and service name come from the executing connection. A send failure such as
        // NotConnectedException propagates to the caller.
        backend.sendStanza(CallsInfoIQ.create(startCallEvent, backend.getUser(), backend.getServiceName()));

        return GeneralUtils.nullVoid;
    }

    public StartCallRequest(CallInfo callInfo) {
        this.callInfo = callInfo;
    }

}
