/*
 * Mutable record of one call, exchanged as a call element in the jabber:info:unison namespace. The
 * nested Provider builds an instance with the Lombok builder from the attributes of the current
 * element. Setters let callers change each field afterwards. Equality and hash code cover all six
 * instance fields.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.ralvera.core.connection.xmpp.smack.extension.dateformat.XmppDateFormat;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.core.struct.TCallRecord.Disposition;
import java.io.IOException;
import java.text.ParseException;

import lombok.Builder;
import lombok.EqualsAndHashCode;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;

@EqualsAndHashCode
@Builder
public class UnisonCallRecord implements PacketExtension {
	public static final String ELEMENT = "call";
	public static final String NAMESPACE = "jabber:info:unison";

	public static final String CID = "cid";
	public static final String TO = "to";
	public static final String FROM = "from";
	public static final String DISPOSITION = "disposition";
	public static final String STARTTIME = "starttime";
	public static final String DURATION = "duration";

	public static class Provider extends ExtensionElementProvider<UnisonCallRecord> {
    @Override
    public UnisonCallRecord parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException, SmackException {
        // Reads only the attributes of the element the parser is positioned on and does not
        // advance the parser. Every attribute except cid is required: a missing or non-numeric to,
        // from or duration throws NumberFormatException, and disposition must be present and match
        // a Disposition constant name exactly. For example, to='42' becomes
        // AccountId.fromLong(42).
        return UnisonCallRecord.builder()
                .cid(parser.getAttributeValue(null, CID))
                .to(AccountId.fromLong(Long.parseLong(parser.getAttributeValue(null, TO))))
                .from(AccountId.fromLong(Long.parseLong(parser.getAttributeValue(null, FROM))))
                .disposition(TCallRecord.Disposition.valueOf(parser.getAttributeValue(null, DISPOSITION)))
                .startTime(XmppDateFormat.parseXEP0082DateToUDateTime(parser.getAttributeValue(null, STARTTIME)))
                .duration(Integer.parseInt(parser.getAttributeValue(null, DURATION)))
                .build();
    }
	}

	private static final Logger log = LoggerFactory.getLogger(UnisonCallRecord.class);

    private String cid;
    private AccountId to;
    private AccountId from;
    private Disposition disposition;
    private Timestamp startTime;
    /**
     * When parsed, the duration must fit in an int, so a value above 2147483647 throws
     * NumberFormatException.
     */
    private int duration;

	/**
	 * @return Call id
	 */
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * @return Call recipient
	 */
	public AccountId getTo() {
		return to;
	}

	public void setTo(AccountId to) {
		this.to = to;
	}

	/**
	 * @return Call sender
	 */
	public AccountId getFrom() {
		return from;
	}

	public void setFrom(AccountId from) {
		this.from = from;
	}

	public Disposition getDisposition() {
		return disposition;
	}

	public void setDisposition(Disposition disposition) {
		this.disposition = disposition;
	}

	/**
	 * @return Date and time of start of the call
	 */
	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

    /**
     * @return Call duration
     */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		return "";
	}
}
