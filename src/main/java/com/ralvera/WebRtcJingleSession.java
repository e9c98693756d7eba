/*
 * A Jingle session that also carries a call id and routes outgoing Jingle IQs. Before sending, it
 * stamps each IQ with the session's initiator, responder, sid and cid and addresses it to the
 * other party. When the connection is down, the IQ goes to the UnsentMessageListener instead of
 * the network. A call is ended through sendTerminate with a CallStatus, which sends a terminate IQ
 * and then fires the close callbacks.
 */
package com.ralvera;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.jivesoftware.smackx.jingleold.JingleSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality covers cid, jingleIq and messageSink plus JingleSession's own equals, and
 * RtcJingleManager's session set matches sessions by it.
 */
@EqualsAndHashCode(callSuper = true)
public class WebRtcJingleSession extends JingleSession {

    private static final Logger logger = LoggerFactory.getLogger(WebRtcJingleSession.class);
    
    private final String cid;
    public JingleIq jingleIq;
    private final UnsentMessageListener messageSink;
    
    public WebRtcJingleSession(
            XMPPConnection connection, 
            UnsentMessageListener messageSink,
            String initiator, 
            String responder, 
            String sid, 
            String cid)
    {
        super(connection, initiator, responder, sid, null);
        this.cid = cid;
        this.messageSink = messageSink;
    }

    public void sendTerminate(JingleIqFactory iqFactory, CallStatus callStatus) throws XMPPException, SmackException.NotConnectedException {
        // Closed sessions are skipped, so a repeated terminate sends nothing.
        if (!isClosed()) {
            logger.info("Terminate {}", callStatus);
            final JingleIq terminate = iqFactory.createIq();
            terminate.setAction(JingleActionEnum.SESSION_TERMINATE);
            terminate.setReason(callStatus);
            sendStanza(terminate);
            
            // Fired after sending, so session listeners such as RtcJingleManager's see the close
            // with the status name as the reason.
            triggerSessionClosed(callStatus.toString());
        }
    }
    
    @Override
    public void setSid(String sid) {
        super.setSid(sid);
    }
    
    @Override
    public void triggerSessionClosed(String reason) {
        super.triggerSessionClosed(reason);
    }

    @Override
    public void updatePacketListener() {
        super.updatePacketListener();
    }
    
    @Override
    public void sendStanza(@Nonnull IQ iq) throws SmackException.NotConnectedException {
        if (iq instanceof JingleIq) {
            final JingleIq jingle = (JingleIq) iq;
            jingle.setInitiator(getInitiator());
            jingle.setResponder(getResponder());
            jingle.setSid(getSid());
            jingle.cid = cid;
            
            final String from = getConnection().getUser();
            // Addresses the IQ to whichever party is not this user: with initiator a, responder b
            // and own user b, it goes to a.
            jingle.setTo(getInitiator().equals(from) ? getResponder() : getInitiator()); 
            jingle.setFrom(from);
            
            if (getConnection() == null || !getConnection().isConnected()) {
                logger.error("no connection");
                
                // The already addressed IQ is handed over as a signaling message, and no exception
                // is raised.
                messageSink.onMessageUnsent(JingleSignalingMessage.fromJingle(jingle));
                return;
            }
            
            getConnection().sendStanza(jingle);
        }
        else {
            getConnection().sendStanza(iq);
        }
    }

    @Override
    public void terminate(String reason) {
        // String reasons are refused; sendTerminate is the way to end a session.
        throw Exceptions.unsupported("use non-string reason to terminate session");
    }

}
