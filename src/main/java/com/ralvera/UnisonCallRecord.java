/*
 * Holds a call history entry read from a call element in the jabber:info:unison namespace and
 * assembled through the Lombok builder. The provider takes every field from an attribute of the
 * current element. It converts the ids, the disposition name, the start timestamp and the
 * duration.
 */
package com.ralvera;

import java.io.IOException;
import java.text.ParseException;

import lombok.Builder;
import lombok.EqualsAndHashCode;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

@EqualsAndHashCode
@Builder
public class UnisonCallRecord implements ExtensionElement {
	private static final Logger logger = LoggerFactory.getLogger(UnisonCallRecord.class);
	
	public static final String ELEMENT_NAME = "call";
	public static final String NAMESPACE = "jabber:info:unison";

	public String cid;
	public AccountId to;
	public AccountId from;
	public CallRecord2.Disposition disposition;
	public Timestamp startTime;
	public int duration;

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public CharSequence toXML() {
		return "";
	}

	public static final class UnisonCallRecordProvider extends ExtensionElementProvider {
		@Override
		public final Element parse(XmlPullParser parser, int initialDepth) throws IOException {
			return parseCallRecord(parser);
		}
		
		private static UnisonCallRecord parseCallRecord(XmlPullParser parser) throws IOException {

			try {
				UnisonCallRecordBuilder callRecordBuilder = UnisonCallRecord.builder();

				String cid = parser.getAttributeValue(null, "cid");
				callRecordBuilder.cid(cid);

				String to = parser.getAttributeValue(null, "to");
				// A missing or non-numeric to or from raises NumberFormatException, which is
				// unchecked and propagates out of this method unchanged.
				callRecordBuilder.to(AccountId.fromLong(Long.parseLong(to)));

				String from = parser.getAttributeValue(null, "from");
				callRecordBuilder.from(AccountId.fromLong(Long.parseLong(from)));

				String disposition = parser.getAttributeValue(null, "disposition");
				// valueOf needs the exact constant name and throws for any other value, including
				// a missing attribute.
				callRecordBuilder.disposition(CallRecord2.Disposition.valueOf(disposition));

				String startTime = parser.getAttributeValue(null, "starttime");
				callRecordBuilder.startTime(XmppDateUtils.parseTimestamp(startTime));

				String duration = parser.getAttributeValue(null, "duration");
				callRecordBuilder.duration(Integer.parseInt(duration));

				return callRecordBuilder.build();
			} catch (ParseException e) {
				throw new IOException("Failed to parse 'call' extension due to error", e);
			}
		}
	}
}
