/*
 * A Jingle description element in its own namespace whose only content is an SDP string, written
 * as CDATA.
 */
package com.ralvera;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.jingleold.packet.JingleDescription;

public final class WebRtcDescription extends JingleDescription {

    public static final String defaultNamespace = "xmpp:webrtc:description";
    
    String sdp;
    
    public String getMediaType() {
        return null;
    }

    @Override
    public String getNamespace() {
        return defaultNamespace;
    }

    @Override
    public String toXML() {
        // Built from this element, the builder opens <description> with its xmlns; the CDATA keeps
        // markup characters in the SDP from being parsed as XML.
        XmlStringBuilder builder = new XmlStringBuilder(this);
        builder.rightAngleBracket()
                .append("<![CDATA[")
                .append(sdp)
                .append("]]>")
                .closeElement(getElementName());
        return builder.toString();
    }

}
