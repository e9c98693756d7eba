/*
 * Wraps SDP text in an XMPP packet extension whose element name and namespace are fixed by the
 * constants, storing the SDP as the element's text. toXML builds the element by hand: a start tag
 * with namespace and attributes, then any child extensions, then the text as a CDATA section, then
 * the closing tag. When there are no children and no text it emits a self-closing tag instead.
 */
package com.ralvera.calls.rtc.jingle;

import java.util.List;
import java.util.Map;

import net.java.sip.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.PacketExtension;

public class SessionDescriptionExtension extends AbstractPacketExtension {
    public static final String ELEMENT_NAME = "description";
    public static final String NAMESPACE = "xmpp:webrtc:description";

    public SessionDescriptionExtension() {
        super(NAMESPACE, ELEMENT_NAME);
    }

    public void setSDP(String SDP) {
        super.setText(SDP);
    }

    public String getSDP() {
        return super.getText();
    }

    // the SDP text is written as CDATA inside the <description/> element
    @Override
    public String toXML() {
        // The capacity of 100 is only an initial size; the builder grows as needed.
        final StringBuilder buf = new StringBuilder( 100 );
        buf.append( '<' ).append(getElementName()).append( ' ' );

        if ( getNamespace() != null )
        {
            buf.append( "xmlns='" ).append( getNamespace() ).append( '\'' );
        }

        for ( Map.Entry<String, String> attribute : attributes.entrySet() )
        {
            buf.append( ' ' );
            buf.append( attribute.getKey() );
            buf.append( "='" );
            buf.append( attribute.getValue() );
            buf.append( '\'' );
        }

        List<? extends PacketExtension> childExtensions = getChildExtensions();
        String text = getText();

        // A null child list is treated like an empty one: with empty text the element closes
        // itself, otherwise it gets an open tag for the CDATA.
        if (childExtensions == null) {
            if (text == null || text.length() == 0) {
                buf.append("/>");
                return buf.toString();
            } else {
                buf.append('>');
            }
        } else {
            // The child list is locked while it is checked and serialized, so the emptiness test
            // and the iteration see the same contents.
            synchronized ( childExtensions )
            {
                if ( childExtensions.isEmpty() && (text == null || text.length() == 0)) {
                    buf.append("/>");
                    return buf.toString();
                }
                buf.append( '>' );

                for (PacketExtension packExt : childExtensions) {
                    buf.append(packExt.toXML());
                }
            }
        }

        // The CDATA section comes after any child elements.
        if (StringUtils.isNotEmpty(text)) {
            buf.append( "<![CDATA[" ).append( text ).append( "]]>" );
        }

        buf.append( "</" ).append(getElementName()).append( '>' );

        return buf.toString();
    }
}
