/*
 * An IQ whose child is a query element in jabber:iq:time carrying optional utc, tz and display
 * text children. TimeIqProvider fills the package-private fields when parsing.
 */
package com.ralvera;

import java.text.DateFormat;

import org.jivesoftware.smack.packet.IQ;

public final class TimeIq extends IQ {

    private static DateFormatThreadLocal dateTimeFormat = new DateFormatThreadLocal("STUB!") {
        @Override
        public final DateFormat initialValue() {
            return DateFormat.getDateTimeInstance();
        }

        @Override
        public final DateFormat createFormat() {
            return DateFormat.getDateTimeInstance();
        }
    };

    String utc;
    String timeZone;
    String display;

    public TimeIq() {
        super("query", "jabber:iq:time");
    }

    @Override
    protected final IQChildElementXmlStringBuilder getIQChildElementBuilder(
            final IQChildElementXmlStringBuilder iqChildElement
    ) {
        // Closes the query start tag, then writes each child only when its field is not null, so a
        // fresh TimeIq serializes as an empty query.
        iqChildElement.rightAngleBracket()
                .optElement("utc", utc)
                .optElement("tz", timeZone)
                .optElement("display", display);

        return iqChildElement;
    }


}
