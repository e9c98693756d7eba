/*
 * Defines an empty marker element named whisper in the jabber:info:unison namespace, together with
 * a provider that turns any parsed occurrence into a new instance without reading the element's
 * content.
 */
package com.ralvera;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class WhisperExtension
        implements ExtensionElement
{
    @Override
    public String getElementName()
    {
        return "whisper";
    }

    @Override
    public String getNamespace()
    {
        return "jabber:info:unison";
    }

    @Override
    public CharSequence toXML()
    {
        // Serialises to <whisper xmlns='jabber:info:unison' />; there are no attributes or
        // children to write.
        return String.format("<%s xmlns='%s' />", getElementName(), getNamespace());
    }

    public static class WhisperExtensionProvider
            extends ExtensionElementProvider
    {
        private static final Logger logger = LoggerFactory.getLogger(WhisperExtensionProvider.class);

        @Override
        public Element parse(final XmlPullParser parser, final int initialDepth)
        {
            // Returns without advancing the parser, since the element carries no data to read.
            return new WhisperExtension();
        }
    }
}
