/*
 * Represents one WebRTC ICE candidate as a <candidate> element inside a Jingle IQ. The media id
 * and line index travel as attributes, and the candidate line sits in a nested WebRtcDescription.
 * The nested provider turns incoming XML into this object, and toIceCandidate turns it into the
 * WebRTC form. JingleIq fills it from an IceCandidate and writes it out only when toIceCandidate
 * yields a value.
 */
package com.ralvera;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.jingleold.packet.JingleDescription;
import org.webrtc.IceCandidate;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CandidateExtension implements ExtensionElement {

    /**
     * The media stream identification tag (mid) of the candidate.
     */
    String sdpMid;

    /**
     * The media line index of the stream.
     */
    int sdpMLineIndex;
    
    /**
     * Holds the candidate line in its sdp field; it is null until it is parsed or set by
     * JingleIq.setCandidate.
     */
    WebRtcDescription description;
    
    public IceCandidate toIceCandidate() {
        // Returns null unless sdpMid is non-blank and a description with a non-blank sdp is
        // present, so a half-filled extension counts as no candidate; sdpMLineIndex is not
        // checked, and 0 passes.
        return (StringUtils2.isNotBlank(sdpMid) && description != null && StringUtils2.isNotBlank(description.sdp))
                ? new IceCandidate(sdpMid, sdpMLineIndex, description.sdp) 
                : null;
    }

    @Override
    public String getElementName() {
        return "candidate";
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder();

        // Needs description to be set, since its XML becomes the element body; JingleIq calls this
        // only after toIceCandidate returned non-null, which guarantees that.
        builder.halfOpenElement(getElementName())
                .attribute("id", sdpMid)
                .attribute("label", sdpMLineIndex)
                .rightAngleBracket()
                .append(description.toXML())
                .closeElement(getElementName());

        return builder.toString();
    }

    public static final class CandidateExtensionProvider extends ExtensionElementProvider {

        private final WebRtcDescriptionProvider descriptionProvider = new WebRtcDescriptionProvider();
        
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            boolean done = false;
            CandidateExtension candidate = new CandidateExtension();

            candidate.sdpMid = parser.getAttributeValue("", "id");
            final String labelValue = parser.getAttributeValue("", "label");
            // A missing label, or one that isNumeric rejects, falls back to 0; label="1" gives
            // index 1.
            candidate.sdpMLineIndex = StringUtils2.isNumeric(labelValue)
                    ? Integer.parseInt(labelValue) : 0;

            while (!done) {
                int eventType = parser.next();
                final String name = parser.getName();
                final String namespace = parser.getNamespace();

                // The event type is tested first, so getName, which is null for text events, is
                // only compared on tags.
                if (eventType == XmlPullParser.START_TAG && name.equals("description")
                        && namespace.equals(WebRtcDescription.defaultNamespace)) {
                    JingleDescription result = descriptionProvider.parse(parser, parser.getDepth());

                    if (result instanceof WebRtcDescription) {
                        candidate.description = (WebRtcDescription) result;
                    } else {
                        // Any other description type under this namespace stops parsing with an
                        // exception instead of leaving description unset.
                        throw new IllegalArgumentException("wrong jingle description");
                    }
                } else if (eventType == XmlPullParser.END_TAG && name.equals("candidate")) {
                    done = true;
                }
            }
            return candidate;
        }

    }
    
}
