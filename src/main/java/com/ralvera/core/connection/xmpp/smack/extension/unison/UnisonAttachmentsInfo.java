/*
 * Packet extension carrying a list of attachments in the jabber:info:unison namespace. Attachments
 * are added through the static factories or the add methods and are held in a copy-on-write list.
 * toXML writes each one as an empty attachment element inside an attachments element. The nested
 * Provider reads the same form back, turning each attachment element's attributes into an
 * AttachmentInfo and dropping those that fail to build. Equality compares the attachment lists,
 * order included.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.google.common.collect.Lists;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import com.ralvera.FlakeId;

@EqualsAndHashCode
public class UnisonAttachmentsInfo implements PacketExtension {
	public static final String NAMESPACE = "jabber:info:unison";
	public static final String ELEMENT = "attachments";

	/**
	 * Copy-on-write, so toXML and callers iterating getAttachments see a fixed snapshot even if
	 * attachments are added meanwhile.
	 */
	private final List<AttachmentInfo> attachments = Lists.newCopyOnWriteArrayList();

	public static UnisonAttachmentsInfo withAttachments(final AttachmentInfo ... attachments) {
		return withAttachments(Arrays.asList(attachments));
	}

	public static UnisonAttachmentsInfo withAttachments(final Collection<AttachmentInfo> attachments) {
		final UnisonAttachmentsInfo attachmentsInfo = new UnisonAttachmentsInfo();
		attachmentsInfo.addAttachments(attachments);
		return attachmentsInfo;
	}

	public void addAttachment(final AttachmentInfo ... attachments) {
		addAttachments(Arrays.asList(attachments));
	}

	public void addAttachments(Collection<AttachmentInfo> attachments) {
		// Validate.noNullElements throws before anything is added, so a collection containing one
		// null adds none of its elements.
		Validate.noNullElements(attachments);

		this.attachments.addAll(attachments);
	}

	public List<AttachmentInfo> getAttachments() {
		// A read-only view of the live list, not a copy; later additions show through it.
		return Collections.unmodifiableList(attachments);
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder(40);
		xml.append('<').append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");
		for (AttachmentInfo attachment : getAttachments()) {
			if (attachment != null) {
				xml.append("<attachment id='").append(attachment.getID().toString()).append('\'');

				String attachmentName = attachment.getName();
				// A blank name or content type is left out rather than written empty. For example,
				// name "report.pdf" with content type " " gives an attachment element with id and
				// name='report.pdf' only.
				if (StringUtils.isNotBlank(attachmentName)) {
					xml.append(" name='")
						.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(attachmentName)).append('\'');
				}

				String contentType = attachment.getContentType();
				if (StringUtils.isNotBlank(contentType)) {
					xml.append(" content-type='")
						.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(attachment.getContentType()))
						.append('\'');
				}

				xml.append("/>");
			}
		}

		xml.append("</").append(getElementName()).append('>');
		return xml.toString();
	}

	public static class Provider extends ExtensionElementProvider<UnisonAttachmentsInfo> {
		private static final org.slf4j.Logger log = LoggerFactory.getLogger(Provider.class);

		@Override
		public UnisonAttachmentsInfo parse(final XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
			UnisonAttachmentsInfo attachmentsInfo = new UnisonAttachmentsInfo();

			boolean done = false;

			// Reads until the closing attachments tag. Other start tags and every other end tag,
			// including each attachment's own end tag, are passed over.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("attachment")) {
						String attachmentID = parser.getAttributeValue(null, "id");

						// A failure while building one attachment is logged and only that
						// attachment is dropped, so the rest of the list still parses.
						try {
							FlakeId ID = FlakeId.fromString(parser.getAttributeValue(null, "id"));
							String name = parser.getAttributeValue(null, "name");
							String contentType = parser.getAttributeValue(null, "content-type");

							attachmentsInfo.addAttachment(new AttachmentInfo(ID, name, contentType));
						} catch (IllegalArgumentException e) {
							log.error("Failed to parse attachment id [{}]", attachmentID);
						} catch (Exception ex) {
							log.error("Failed to parse attachment with id [" + attachmentID + "], because of error ", ex);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}

			return attachmentsInfo;
		}
	}
}
