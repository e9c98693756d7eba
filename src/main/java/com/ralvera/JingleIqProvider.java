package com.ralvera;

import com.ralvera.calls.signaling.jingle.protocol.RtcJingleContent;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.jivesoftware.smackx.jingleold.packet.JingleContent;
import org.jivesoftware.smackx.jingleold.packet.JingleDescription;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a JingleIq back from the form JingleIq writes: the session attributes, contents carrying
 * either the video mode or the SDP description, one candidate and one reason.
 */
public final class JingleIqProvider extends IQProvider<JingleIq> {
    private final WebRtcDescriptionProvider descriptionProvider = new WebRtcDescriptionProvider();
    private final CandidateExtension.CandidateExtensionProvider candidateProvider = new CandidateExtension.CandidateExtensionProvider();

    @Override
    public JingleIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        JingleIq jingle = new JingleIq();
        jingle.setAction(JingleActionEnum.getAction(parser.getAttributeValue("", "action")));
        jingle.setInitiator(parser.getAttributeValue("", "initiator"));
        jingle.setResponder(parser.getAttributeValue("", "responder"));
        jingle.setSid(parser.getAttributeValue("", "sid"));
        jingle.cid = parser.getAttributeValue("", "cid");
        String created = parser.getAttributeValue("", "created");
        if (created != null) {
            try {
                jingle.created = Timestamp.ofDate(XmppDateTime.parseDate(created));
            } catch (ParseException e) {
                throw new IOException("bad created time " + created, e);
            }
        }
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("content".equals(name)) {
                jingle.addContent(parser.getAttributeValue("", "mode") != null
                        ? RtcJingleContent.RtcJingleContentProvider.parseContent(parser)
                        : parseDescribedContent(parser));
            } else if ("candidate".equals(name)) {
                CandidateExtension candidate = (CandidateExtension) candidateProvider.parse(parser, parser.getDepth());
                jingle.candidate.sdpMid = candidate.sdpMid;
                jingle.candidate.sdpMLineIndex = candidate.sdpMLineIndex;
                jingle.candidate.description = candidate.description;
            } else if ("reason".equals(name)) {
                jingle.reason.reason = ReasonExtension.ReasonExtensionProvider.parseReason(parser).reason;
            }
        }
        return jingle;
    }

    private JingleContent parseDescribedContent(XmlPullParser parser) throws XmlPullParserException, IOException {
        JingleContent content = new JingleContent(parser.getAttributeValue("", "creator"), parser.getAttributeValue("", "name"));
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
                JingleDescription description = descriptionProvider.parse(parser, parser.getDepth());
                content.setDescription(description);
            }
        }
        return content;
    }
}
