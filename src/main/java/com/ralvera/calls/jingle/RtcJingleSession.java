/*
 * Runs a Jingle session over a Smack connection that also carries a UUID call id, and stamps the
 * session's initiator, responder, sid, call id and to/from addresses onto each RtcJingle IQ it
 * sends. Any other IQ goes to the connection unchanged. Ending a session goes through a
 * DropReason: terminate(DropReason) sends a SESSION_TERMINATE set IQ and then fires the closed
 * event. remoteTerminate only fires the closed event. The string overload of terminate only calls
 * CodeStyle.stub.
 */
package com.ralvera.calls.jingle;

import com.ralvera.client.calls.DropReason;
import com.ralvera.utils.CodeStyle;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.jingle.JingleActionEnum;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RtcJingleSession extends JingleSession {
    private static final Logger log = LoggerFactory.getLogger(RtcJingleSession.class);

    private final UUID cid;

    public RtcJingleSession(Connection conn,
                        String initiator,
                        String responder,
                        String sid,
                        UUID cid) {
        super(conn, initiator, responder, sid, null);
        this.cid = cid;
    }

    @Override
    public void setSid(String sid) {
        super.setSid(sid);
    }

    @Override
    public void updatePacketListener() {
        super.updatePacketListener();
    }

    public static String generateSessionId() {
        return JingleSession.generateSessionId();
    }

    @Override
    public void terminate(String reason) {
        CodeStyle.stub("use non-string reason to terminate session");
    }

    /**
     * Does nothing once isClosed() is true. The terminate IQ is sent before triggerSessionClosed,
     * and the drop reason's value becomes the close reason string.
     */
    public void terminate(DropReason dropReason) {
        if (!isClosed()) {
            log.debug("Terminate {}", dropReason);
            RtcJingle terminateMessage = new RtcJingle();
            terminateMessage.setAction(JingleActionEnum.SESSION_TERMINATE);
            terminateMessage.setReason(dropReason);
            terminateMessage.setType(IQ.Type.SET);
            sendPacket(terminateMessage);
            triggerSessionClosed(dropReason.getValue());
        }
    }
    
    /**
     * Used when the peer ended the session, so nothing is sent back; it only closes locally, and
     * only if the session is not already closed.
     */
    public void remoteTerminate() {
        if (!isClosed()) {
            triggerSessionClosed("remote terminate message received");
        }
    }


    /**
     * RtcJingle packets are routed through sendFormattedJingleIQ so the session's fields overwrite
     * whatever the caller set; any other IQ is sent as given.
     */
    @Override
    public void sendPacket(IQ iq) {
        if (iq instanceof RtcJingle) {
            sendFormattedJingleIQ((RtcJingle)iq);
        } else {
            getConnection().sendPacket(iq);
        }
    }

	/**
	 * Fills every addressing field from session state, so callers only need to set the action and
	 * payload.
	 */
	protected void sendFormattedJingleIQ(RtcJingle jingle) {
        jingle.setInitiator(getInitiator());
        jingle.setResponder(getResponder());
        jingle.setSid(getSid());
        jingle.setCid(getCid());

        final String self = getConnection().getUser();
        // The peer is whichever party is not the local user: if self equals the initiator, the
        // packet goes to the responder. If self matches neither party, it goes to the initiator.
        final String other = getInitiator().equals(self) ? getResponder() : getInitiator();

        jingle.setTo(other);
        jingle.setFrom(self);

        // When the connection is down, the packet is dropped after an error log and no exception
        // reaches the caller.
        if (getConnection() != null && getConnection().isConnected()) {
            getConnection().sendPacket(jingle);
        } else {
            log.error("no connection");
        }
    }
}
