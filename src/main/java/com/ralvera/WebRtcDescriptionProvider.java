/*
 * Parses a WebRTC <description> element into a WebRtcDescription and takes its text as the SDP;
 * XmlPullParser.next reports CDATA content as TEXT.
 */
package com.ralvera;

import java.io.IOException;

import org.jivesoftware.smackx.jingleold.packet.JingleDescription;
import org.jivesoftware.smackx.jingleold.provider.JingleDescriptionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WebRtcDescriptionProvider extends JingleDescriptionProvider {

    @Override
    protected JingleDescription getInstance() {
        return new WebRtcDescription();
    }

    @Override
    public JingleDescription parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        boolean done = false;
        WebRtcDescription desc = new WebRtcDescription();

        while (!done) {
            int eventType = parser.next();
            final String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.END_TAG: {
                    // Stops at the first closing description tag; nested elements are passed over
                    // without effect.
                    if (name.equals(desc.getElementName())) {
                        done = true;
                    }
                    break;
                }
                case XmlPullParser.TEXT: {
                    // Each text event replaces the previous one, so only the last text block is
                    // kept.
                    desc.sdp = parser.getText();
                    break;
                }
            }
        }
        return desc;
    }
    
}
