/*
 * Shared base for receipt extensions: it holds the receipt id and fixes the namespace and the XML
 * form. Each subclass supplies only the element name and the factory that its Provider calls with
 * the parsed id.
 */
package com.ralvera.core.connection.xmpp.smack.extension.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public abstract class ReceiptExtension implements PacketExtension {
	public static final String NAMESPACE = "urn:xmpp:receipts";
	private final String id;

	public ReceiptExtension(final String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public abstract String getElementName();

	@Override
	public final String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public final String toXML() {
		// Escaping keeps the attribute well-formed: an id of 1&2 is written as id='1&amp;2'.
		return "<" + getElementName() + " xmlns='" + NAMESPACE + "' id='"
			+ org.jivesoftware.smack.util.StringUtils.escapeForXML(id) + "'/>";
	}

	public abstract static class Provider<T extends ReceiptExtension> extends EmbeddedExtensionProvider<T> {
		@Override
		protected final T createReturnExtension(final String currentElement,
			final String currentNamespace, final Map<String, String> attributeMap,
			final List<? extends ExtensionElement> content) {
			// Only the id attribute is read; the element name, namespace and any child content are
			// ignored, and a missing id reaches the factory as null.
			return createExtension(attributeMap.get("id"));
		}

		protected abstract T createExtension(String id);
	}
}
