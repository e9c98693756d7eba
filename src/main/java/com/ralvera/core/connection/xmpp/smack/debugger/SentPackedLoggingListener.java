package com.ralvera.core.connection.xmpp.smack.debugger;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.slf4j.Logger;

class SentPackedLoggingListener implements PacketListener {

    private final Logger logger;

    public SentPackedLoggingListener(Logger logger) {
        this.logger = Validate.notNull(logger);
    }

    @Override
    public void processPacket(Packet packet) {
        if ( Slf4JSmackDebugger.printInterpreted.get() && logger.isDebugEnabled() ) {
            logger.debug("<-- PKT: {} : '{}'", packet.getClass().getName(), packet.toXML());
        }
    }
}
