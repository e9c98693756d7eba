/*
 * Carries a CallStatus as a <reason> element whose single empty child is named after the status,
 * for example <reason><X/></reason> for a status whose toString is X. JingleIq writes it only when
 * reason is set, and the nested provider reads it back from incoming stanzas.
 */
package com.ralvera;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ReasonExtension implements ExtensionElement {
    
    public CallStatus reason;
    
    @Override
    public String getElementName() {
        return "reason";
    }

    @Override
    public String getNamespace() {
        return "";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder builder = new XmlStringBuilder();
        // reason must be non-null, since its toString names the child element.
        builder
            .openElement(getElementName())
                .halfOpenElement(reason.toString())
                .closeEmptyElement()
            .closeElement(getElementName());
        
        return builder.toString();
    }

    public static final class ReasonExtensionProvider extends ExtensionElementProvider {
        
        public static ReasonExtension parseReason(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean done = false;
            ReasonExtension reason = new ReasonExtension();
            
            while (!done) {
                int eventType = parser.next();
                final String name = parser.getName();
                
                // Every start tag inside the element overwrites reason from its name, so with
                // several children the last one wins; an empty <reason/> leaves reason null.
                if (eventType == XmlPullParser.START_TAG) {
                    reason.reason = CallStatus.fromString(name);
                }
                else if (eventType == XmlPullParser.END_TAG && name.equals("reason")) {
                    done = true;
                }
            }
            return reason;
        }
        
        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            return parseReason(parser);
        }
        
    }
    
}
