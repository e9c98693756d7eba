/*
 * Extends the Smack Jingle IQ with a call id, a creation time and two child extensions, a reason
 * and an ICE candidate. Both extensions always exist, but each is written out only when filled.
 * Callers fill them through setReason and setCandidate before the IQ is serialized.
 */
package com.ralvera;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smackx.jingleold.packet.Jingle;
import org.jivesoftware.smackx.jingleold.packet.JingleContent;
import org.jxmpp.util.XmppDateTime;
import org.webrtc.IceCandidate;

public final class JingleIq extends Jingle {

    public String cid;
    public Timestamp created;
    public final ReasonExtension reason = new ReasonExtension();
    public final CandidateExtension candidate = new CandidateExtension();

    public void setReason(final CallStatus reason) {
        this.reason.reason = reason;
    }

    /**
     * Overwrites the single candidate instance in place and gives it a new description holding
     * ice.sdp, so a second call replaces the first candidate.
     */
    public void setCandidate(final IceCandidate ice) {
        CandidateExtension cand = candidate;
        Checks.notNull(ice);
        cand.sdpMid = ice.sdpMid;
        cand.sdpMLineIndex = ice.sdpMLineIndex;

        WebRtcDescription desc = new WebRtcDescription();
        desc.sdp = ice.sdp;
        cand.description = desc;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // created must be set before serialization, because toDate is called on it
        // unconditionally; after the attributes come the contents, then the candidate, then the
        // reason.
        xml
                .attribute("action", ObjectUtils.toString(getAction()))
                .attribute("initiator", getInitiator())
                .attribute("responder", getResponder())
                .attribute("sid", getSid())
                .attribute("cid", ObjectUtils.toString(cid))
                .attribute("created", XmppDateTime.formatXEP0082Date(created.toDate()))
                .rightAngleBracket();

        for (JingleContent content : this.getContentsList()) {
            xml.append(content.toXML());
        }

        // The candidate is skipped unless it is complete, which also keeps its toXML from reading
        // a null description.
        if (candidate.toIceCandidate() != null) {
            xml.append(candidate.toXML());
        }

        if (reason.reason != null) {
            xml.append(reason.toXML());
        }

        return xml;
    }

}
