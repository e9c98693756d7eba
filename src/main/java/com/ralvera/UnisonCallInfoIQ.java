/*
 * Represents a call IQ in the urn:xmpp:call:1 namespace that carries an action, the call's cid,
 * initiator and responder, and a reason for ended calls. The provider fills these package-private
 * fields from the call element's attributes and its optional reason child.
 * getIQChildElementBuilder writes them back as attributes.
 */
package com.ralvera;

import com.ralvera.core.connection.xmpp.smack.extension.unison.CallAction;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@ToString(callSuper = true, exclude = "content")
@EqualsAndHashCode(exclude = "content")
public final class UnisonCallInfoIQ extends IQ {

	public static final String NAMESPACE = "urn:xmpp:call:1";

	private String content;

	private UnisonCallInfoIQ() {
		super("call", NAMESPACE);
	}
	
	CallInfo callInfo;

	CallAction action;

	SessionReason reason;

	@Override
	protected final IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
		// callInfo and action must be set before serialising; if either is null this throws
		// NullPointerException.
		xml.attribute("action", action.getValue())
			.attribute("cid", callInfo.cid)
			.attribute("initiator", callInfo.initiator)
			.attribute("responder", callInfo.responder);

		// Only an END action that has a reason gets child content; every other case closes the
		// call element as empty.
		if(action == CallAction.END && reason != null) {
			xml.rightAngleBracket()
				.element(reason);
			if(content != null) {
				xml.append(content);
			}
		} else {
			xml.setEmptyElement();
		}

		return xml;
	}

	public static final class UnisonCallInfoIQProvider extends IQProvider {
		@Override
		public final org.jivesoftware.smack.packet.Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
			UnisonCallInfoIQ iq = new UnisonCallInfoIQ();

			String cid = parser.getAttributeValue(null, "cid");
			String initiator = parser.getAttributeValue(null, "initiator");
			String responder = parser.getAttributeValue(null, "responder");
			iq.callInfo = new CallInfo();
			iq.callInfo.cid = cid;
			iq.callInfo.initiator = initiator;
			iq.callInfo.responder = responder;

			CallAction action = CallAction.fromXml(parser.getAttributeValue(null, "action"));
			iq.action = action;

			// The reason must wrap one child element whose name is the reason value, so a reason
			// element that contains busy gives "busy".
			if(parser.nextTag() == XmlPullParser.START_TAG) {
				if(parser.getName().equals("reason")) {
					parser.nextTag();
					SessionReason reason = SessionReason.fromString(parser.getName());
					iq.reason = reason;
				}
			}

			return iq;
		}
	}
}
