package com.ralvera.core.connection.xmpp.smack.extension.time;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * jabber:iq:time query: sent empty to ask the server's clock, answered with the server's UTC time
 * as "yyyyMMdd'T'HH:mm:ss".
 */
public class Time extends IQ {

    private String utc;

    public Time() {
        super("query", "jabber:iq:time");
    }

    /**
     * The server's time from the answer; null if the answer has no UTC time that parses.
     */
    public Date getTime() {
        if (utc == null) {
            return null;
        }
        final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utcFormat.parse(utc);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket().optElement("utc", utc);
        return xml;
    }

    public static class Provider extends IQProvider<Time> {
        @Override
        public Time parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            final Time time = new Time();
            while (true) {
                final int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("utc")) {
                    time.utc = PacketParserUtils.parseElementText(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return time;
        }
    }
}
