package com.ralvera.core.connection.xmpp.smack.extension.dateformat;

import com.ralvera.Timestamp;

import java.text.ParseException;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.util.XmppDateTime;

/**
 * XEP-0082 date strings of the app's XMPP extensions.
 */
public final class XmppDateFormat {
    private XmppDateFormat() {
    }

    /**
     * A date the stanza can't hold fails the parse of that stanza.
     */
    public static Timestamp parseXEP0082DateToUDateTime(String date) throws SmackException {
        try {
            return Timestamp.ofDate(XmppDateTime.parseXEP0082Date(date));
        } catch (ParseException e) {
            throw new SmackException(e);
        }
    }
}
