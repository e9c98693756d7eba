/*
 * Handles roster pushes, which are IQs of type set. Each RosterRequestHandler is bound to one
 * connection and shares the router's EventPoster. A RosterEvent is posted when the push comes from
 * the server's service name or from the user's own bare JID. Only pushes from the server get a
 * result IQ back.
 */
package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public final class RosterRequestRouter {
    final EventPoster eventPoster;

    public RosterRequestRouter(EventPoster eventPoster)
    {
        this.eventPoster = Preconditions.checkNotNull(eventPoster);
    }
    
    final class RosterRequestHandler extends AbstractIqRequestHandler {
        private final XMPPConnection connection;

        public RosterRequestHandler(XMPPConnection connection)
        {
            // Sync mode makes Smack process these requests one at a time, in arrival order.
            super("query", "jabber:iq:roster", IQ.Type.set, IQRequestHandler.Mode.sync);
            this.connection = connection;
        }


        @Override
        public final IQ handleIQRequest(IQ packet)
        {
            RosterPacket rosterPacket = (RosterPacket)packet;
            String requestFrom = packet.getFrom();
            // A push from any other JID posts no event.
            boolean fromServer = StringUtils2.isSameBareJid(requestFrom, connection.getServiceName());
            boolean fromMe = StringUtils2.isSameBareJid(requestFrom, JidUtils.toBare(connection.getUser()));
            if (fromServer || fromMe) {
                eventPoster.post(new RosterEvent(rosterPacket));
            } 
            
            // Returning null means this handler gives no reply, so a push from the user's own JID
            // raises an event but stays unanswered.
            return fromServer 
                ? IQ.createResultIQ(rosterPacket) 
                : null;
        }
    }

}
