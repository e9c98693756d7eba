package com.ralvera.core.connection.xmpp.smack.debugger;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Smack debugger that writes the XMPP traffic to the "XMPP" logger at debug level; the parsed
 * stanzas are logged too while printInterpreted is set.
 */
public class Slf4JSmackDebugger extends AbstractDebugger {
    public static final AtomicBoolean printInterpreted = new AtomicBoolean(false);

    private static final Logger logger = LoggerFactory.getLogger("XMPP");

    private final StanzaListener readerListener = new ReceivedPackedLoggingListener(logger);
    private final StanzaListener writerListener = new SentPackedLoggingListener(logger);

    public Slf4JSmackDebugger(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    @Override
    protected void log(String logMessage) {
        logger.debug(logMessage);
    }

    @Override
    public StanzaListener getReaderListener() {
        return readerListener;
    }

    @Override
    public StanzaListener getWriterListener() {
        return writerListener;
    }
}
