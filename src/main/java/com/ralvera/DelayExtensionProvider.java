/*
 * Parses delay information into DelayExtension objects from both the urn:xmpp:delay element and
 * the legacy jabber:x:delay x element, and rewrites the sender of outgoing delays. A static
 * initializer registers a listener with Smack's connection registry. Each connection created after
 * that gets an interceptor, one per element filter, that sets the delay's from to the connection's
 * user. Both element forms share one parser; only the stamp format differs between them.
 */
package com.ralvera;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DelayExtensionProvider extends ExtensionElementProvider {

    private static final Logger logger = LoggerFactory.getLogger(
            DelayExtensionProvider.class
    );

    /**
     * One filter per element form, so the interceptor runs for stanzas carrying either form.
     */
    private static final Collection<StanzaExtensionFilter> filters = Arrays.asList(
            new StanzaExtensionFilter("delay", "urn:xmpp:delay"),
            new StanzaExtensionFilter("x", "jabber:x:delay")
    );

    static {
        // Runs once when this class is initialized, so only connections created after that point
        // get the interceptor.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            public final void connectionCreated(final XMPPConnection connection) {
                final StanzaListener sender = new DelayFromUserListener(connection);

                for (final StanzaFilter filter : filters) {
                    connection.addPacketInterceptor(sender, filter);
                }
            }
        });
    }



    /**
     * The parser must be on the start tag of a delay or x element; from and stamp are read as
     * unprefixed attributes.
     */
    private static DelayExtension parseDelay(final XmlPullParser parser) throws IOException, XmlPullParserException {
        final String rawDate = parser.getAttributeValue("", "stamp");
        final String from = parser.getAttributeValue("", "from");

        // An unparsable or missing stamp becomes the current time instead of failing the stanza.
        Date stamp;
        try {
            if (rawDate == null) {
                stamp = new Date();
            } else if (parser.getName().equals("x") && parser.getNamespace().equals("jabber:x:delay")) {
                stamp = XmppDateUtils.parseLegacy(rawDate);
            } else {
                stamp = XmppDateUtils.parse(rawDate);
            }
        } catch (final ParseException exceptMessage) {
            stamp = new Date();
        }

        DelayExtension delay = new DelayExtension(stamp);
        delay.from = from;

        boolean done = false;
        // Reads events until an end tag named delay or x; each text event overwrites the one
        // before, so only the last text chunk is kept.
        while (!done) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                delay.text = parser.getText();

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("delay") || parser.getName().equals("x")) {
                    done = true;
                }
            }
        }

        return delay;
    }

    @Override
    public Element parse(final XmlPullParser parser, final int initialDepth) throws IOException, XmlPullParserException {
        return parseDelay(parser);
    }




    /**
     * Interceptor that sets from on the outgoing delay to the connection's current user.
     */
    static final class DelayFromUserListener implements StanzaListener {
        private final XMPPConnection connection;

        public DelayFromUserListener(final XMPPConnection connection) {
            this.connection = connection;
        }

        public final void processPacket(final Stanza packet) {
            try {
                // The urn:xmpp:delay element is looked up first, and the legacy element only when
                // that one is absent.
                DelayExtension extension = (DelayExtension)packet.getExtension("delay", "urn:xmpp:delay");
                if (extension == null) {
                    extension = (DelayExtension)packet.getExtension("x", "jabber:x:delay");
                }
                extension.from = this.connection.getUser();
            } catch (ClassCastException exceptMessage) {
                logger.error("Expected to get " + DelayExtension.class.getCanonicalName() + " packet instance as delay extension entity but got exception: ", exceptMessage);
            }

        }
    }

}
