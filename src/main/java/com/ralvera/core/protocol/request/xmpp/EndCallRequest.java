/*
 * Reports the end of a call over XMPP by sending one calls-info IQ. The IQ is built from the call
 * details, the drop reason and an optional WebRTC report, and the method returns without waiting
 * for a reply.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.google.common.base.Optional;
import com.ralvera.client.calls.DropReason;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.xmpp.smack.extension.unison.CallsInfoIQ;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonCallsInfo;
import com.ralvera.core.struct.CallInfo;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import com.ralvera.GeneralUtils;

public class EndCallRequest implements XmppConnection.Request<Void> {

    private final CallInfo callInfo;
    private final DropReason dropReason;
    /**
     * A Guava Optional, passed unchanged to createEndCallEvent.
     */
    private final Optional<String> webRtcCallReport;


    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        UnisonCallsInfo endCallEvent = UnisonCallsInfo.createEndCallEvent(this.callInfo, dropReason, webRtcCallReport);
        // The sender and service name are read from the executing connection at send time, not
        // stored. A NotConnectedException from sendStanza propagates to the caller.
        backend.sendStanza(CallsInfoIQ.create(endCallEvent, backend.getUser(), backend.getServiceName()));

        // The result is Void because nothing is read back from the server.
        return GeneralUtils.nullVoid;
    }

    public EndCallRequest(CallInfo callInfo, DropReason dropReason, Optional<String> webRtcCallReport) {
        this.callInfo = callInfo;
        this.dropReason = dropReason;
        this.webRtcCallReport = webRtcCallReport;
    }

}
