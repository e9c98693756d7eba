/*
 * Base for message receipts in urn:xmpp:receipts that differ only by element name and carry one id
 * attribute. Subclasses name the element, and their provider subclass supplies create to build the
 * right type from a parsed id.
 */
package com.ralvera;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;

public abstract class ReceiptExtension implements ExtensionElement {

    public final String id;

    public ReceiptExtension(final String id) {
        this.id = id;
    }

    @Override
    public abstract String getElementName();

    @Override
    public final String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public CharSequence toXML() {
        // For a ReadReceipt with id a1 this yields <read xmlns='urn:xmpp:receipts' id='a1'/>; the
        // id is XML-escaped.
        return "<" + getElementName() + " xmlns='" + getNamespace() + "' id='" + StringUtils.escapeForXML(id) + "'/>";
    }

    public abstract static class ReceiptExtensionProvider<T extends ReceiptExtension> extends EmbeddedExtensionProvider {
        protected abstract T create(String id);

        @Override
        protected ExtensionElement createReturnExtension(
                final String currentElement,
                final String currentNamespace,
                final Map attributeMap,
                final List content
        ) {
            // A missing id attribute gives null here, and create receives it as is.
            final String id = (String)attributeMap.get("id");

            return create(id);
        }
    }

}
