package com.ralvera.core.connection.xmpp.smack.extension.unison;

import org.jivesoftware.smack.packet.IQ;

/**
 * SET IQ that carries a calls-info extension; its own child element is empty, so the extension
 * supplies all of the payload.
 */
public final class CallsInfoIQ extends IQ {

	private CallsInfoIQ(final UnisonCallsInfo callsInfoEvent) {
		addExtension(callsInfoEvent);
	}

	public static CallsInfoIQ create(final UnisonCallsInfo callsInfoEvent, final String from, final String to) {
		CallsInfoIQ iq = new CallsInfoIQ(callsInfoEvent);
		iq.setType(Type.SET);
		iq.setFrom(from);
		iq.setTo(to);
		return iq;
	}

	@Override
	public String getChildElementXML() {
		// Returns empty on purpose: the content is written through the extension added in the
		// constructor.
		return "";
	}
}
