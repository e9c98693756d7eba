package com.ralvera;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a TimeIq from a jabber:iq:time query by copying the text of its utc, tz and display
 * children into the matching fields; other children are skipped.
 */
public final class TimeIqProvider extends IQProvider {
    @Override
    public final Element parse(final XmlPullParser parser, final int initialDepth) throws IOException, XmlPullParserException {
        final TimeIq iq = new TimeIq();
        boolean done = false;
        while (!done) {
            // parseElementText reads up to each child's end tag, so the next event is the
            // following sibling or the query's end.
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("utc")) {
                    iq.utc = PacketParserUtils.parseElementText(parser);
                } else if (parser.getName().equals("tz")) {
                    iq.timeZone = PacketParserUtils.parseElementText(parser);
                } else if (parser.getName().equals("display")) {
                    iq.display = PacketParserUtils.parseElementText(parser);
                }
            }
            // Reaching the starting depth means the query's end tag was read, so parsing stops
            // without reading past it.
            if (parser.getDepth() <= initialDepth)
                done = true;
        }
        return iq;
    }
}
