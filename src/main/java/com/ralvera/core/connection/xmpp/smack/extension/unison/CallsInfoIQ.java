package com.ralvera.core.connection.xmpp.smack.extension.unison;

import org.jivesoftware.smack.packet.IQ;

/**
 * SET IQ that carries a calls-info event; the IQ's child element is the calls-info element itself,
 * so the event supplies all of the payload.
 */
public final class CallsInfoIQ extends IQ {

	private final UnisonCallsInfo callsInfoEvent;

	private CallsInfoIQ(final UnisonCallsInfo callsInfoEvent) {
		super(UnisonCallsInfo.ELEMENT, UnisonCallsInfo.NAMESPACE);
		this.callsInfoEvent = callsInfoEvent;
	}

	public static CallsInfoIQ create(final UnisonCallsInfo callsInfoEvent, final String from, final String to) {
		CallsInfoIQ iq = new CallsInfoIQ(callsInfoEvent);
		iq.setType(Type.set);
		iq.setFrom(from);
		iq.setTo(to);
		return iq;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Written as the event's own toXML writes it: a reason and the WebRTC report only for END.
		xml.attribute(UnisonCallsInfo.ACTION, callsInfoEvent.getAction().getValue())
			.attribute(UnisonCallsInfo.CID, callsInfoEvent.getCallInfo().getCid())
			.attribute(UnisonCallsInfo.INITIATOR, callsInfoEvent.getCallInfo().getInitiator())
			.attribute(UnisonCallsInfo.RESPONDER, callsInfoEvent.getCallInfo().getResponder());

		if (callsInfoEvent.getAction() == UnisonCallsInfo.CallAction.END && callsInfoEvent.getReason() != null) {
			xml.rightAngleBracket()
				.append(callsInfoEvent.getReasonElementXML())
				.append(callsInfoEvent.getWebRTCStats());
		} else {
			xml.setEmptyElement();
		}
		return xml;
	}
}
