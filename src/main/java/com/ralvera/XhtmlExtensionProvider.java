/*
 * Walks the pull parser's events inside an XHTML-IM element and adds each body's rebuilt markup
 * string to an XHTMLExtension when that body closes. Start tags are written only up to their
 * attributes and left open, so the next event decides how to finish them: content closes them with
 * '>', while an end tag that follows at once turns them into a self-closing '/>'. Parsing returns
 * when the extension's own end tag is reached at or above initialDepth.
 */
package com.ralvera;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses XHTML-IM message extensions, collecting the markup of each body.
 */
public final class XhtmlExtensionProvider
        extends ExtensionElementProvider
{
    /**
     * Writes '<' followed by the name and attributes but never the closing '>', which is left to
     * closeStartTag or the end-tag branch. Only a body element gets an xmlns attribute, and only
     * when the parser reports a non-null namespace.
     */
    private static void appendStartTag(final StringBuilder builder, final XmlPullParser parser, final boolean isBody)
    {
        builder.append('<').append(parser.getName());

        final int attributeCount = parser.getAttributeCount();
        if (isBody) {
            final String namespace = parser.getNamespace();
            if (namespace != null) {
                builder.append(" xmlns='").append(namespace).append('\'');
            }
        }

        for (int i = 0; i < attributeCount; i++) {
            builder.append(' ');

            final String attNamespace = parser.getAttributeNamespace(i);
            // A non-empty attribute namespace is written verbatim before a colon. An attribute
            // with a null value is written as a bare name; other values are escaped for XML.
            if (StringUtils2.isNotEmpty(attNamespace)) {
                builder.append(attNamespace).append(':');
            }

            final String attName = parser.getAttributeName(i);
            final String attValue = parser.getAttributeValue(i);

            builder.append(attName);
            if (attValue != null) {
                builder.append("='").append(StringUtils.escapeForXML(attValue)).append('\'');
            }
        }
    }

    /**
     * Emits the pending '>' if a start tag is still open. It returns false in both branches, so
     * callers assign the result to clear their flag.
     */
    private static boolean closeStartTag(boolean tagIsOpen, final StringBuilder builder)
    {
        if (tagIsOpen) {
            builder.append('>');
            tagIsOpen = false;
        }

        return tagIsOpen;
    }

    @Override
    public final Element parse(final XmlPullParser parser, final int initialDepth)
            throws IOException, XmlPullParserException
    {
        final XHTMLExtension message = new XHTMLExtension();
        final String elementName = message.getElementName();

        StringBuilder builder = new StringBuilder();

        boolean tagIsOpen = false;
        // bodyDepth is reset on each body start tag. XmlPull reports the same depth for a start
        // tag and its matching end tag, and the body-end check below relies on that.
        int bodyDepth = initialDepth;

        while (true) {
            final int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                boolean isBody = false;
                if ("body".equals(parser.getName())) {
                    // Each body starts a new builder, so neither markup seen before it nor the
                    // previous body's content carries into this one.
                    builder = new StringBuilder();
                    bodyDepth = parser.getDepth();
                    isBody = true;
                }

                tagIsOpen = closeStartTag(tagIsOpen, builder);
                appendStartTag(builder, parser, isBody);

                tagIsOpen = true;
            } else if (eventType == XmlPullParser.TEXT) {
                tagIsOpen = closeStartTag(tagIsOpen, builder);
                if (parser.getText() != null) {
                    builder.append(StringUtils.escapeForXML(parser.getText()));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                final String endTag = parser.getName();
                // Parsing ends only at the extension's own closing tag at or above the starting
                // depth; a deeper element with the same name does not end it.
                if (elementName.equals(endTag) && parser.getDepth() <= initialDepth) {
                    return message;
                }

                // Example: <br/> produces a start event followed directly by an end event, so
                // '<br' becomes '<br/>'; for <p>hi</p> the text event adds '>' and this branch
                // then appends '</p>'.
                if (tagIsOpen) {
                    builder.append("/>");
                } else {
                    builder.append("</").append(parser.getName()).append('>');
                }

                // The body's closing tag has already been appended, so the stored string runs from
                // the body start tag with its xmlns through '</body>'.
                if ("body".equals(endTag) && parser.getDepth() <= bodyDepth) {
                    message.addBody(builder.toString());
                }

                // After any end tag, no start tag is left waiting for its '>'.
                tagIsOpen = false;
            }
        }
    }
}
