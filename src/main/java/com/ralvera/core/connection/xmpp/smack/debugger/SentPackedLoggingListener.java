/*
 * Stanza listener that logs each sent stanza's class name and XML at debug level, marked with
 * "<--", gated by the same printInterpreted flag as the received-stanza listener.
 */
package com.ralvera.core.connection.xmpp.smack.debugger;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.slf4j.Logger;

class SentPackedLoggingListener implements StanzaListener {

    private final Logger logger;

    public SentPackedLoggingListener(Logger logger) {
        this.logger = Validate.notNull(logger);
    }

    @Override
    public void processPacket(Stanza packet) {
        // Checking the flag and the debug level first avoids rendering toXML for lines that would
        // be discarded.
        if ( Slf4JSmackDebugger.printInterpreted.get() && logger.isDebugEnabled() ) {
            logger.debug("<-- PKT: {} : '{}'", packet.getClass().getName(), packet.toXML());
        }
    }
}
