/*
 * Carries a list of attachment descriptors as an attachments element in the jabber:info:unison
 * namespace, and writes it to XML and reads it back. The public factory copies its input into an
 * immutable list, so an instance never changes after it is built, and equality compares that list.
 * The nested provider walks the parser from the attachments start tag to its matching end tag. It
 * turns each attachment child into an AttachmentInfo and logs and skips any that fail to parse.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@EqualsAndHashCode
public class AttachmentsExtension implements ExtensionElement {
	public static final String NAMESPACE = "jabber:info:unison";
	public static final String ELEMENT_NAME = "attachments";

	/**
	 * Private, so instances come only from of, which the provider also uses, and each one holds an
	 * immutable copy.
	 */
	private AttachmentsExtension(@NonNull ImmutableList<AttachmentInfo> attachments) {
		this.attachments = attachments;
	}
	
	@NonNull
	public final ImmutableList<AttachmentInfo> attachments;

	/**
	 * ImmutableList.copyOf throws NullPointerException for a null collection or a null element.
	 */
	public static AttachmentsExtension of(Collection<AttachmentInfo> attachments) {
		return new AttachmentsExtension(ImmutableList.copyOf(attachments));
	}
	
	@Override
	public final String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public final String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public final CharSequence toXML() {
		// Passing this makes the builder open the element with its name and namespace; the next
		// call closes that start tag so children can follow.
		XmlStringBuilder builder = new XmlStringBuilder(this);
		builder.rightAngleBracket();
		for(final AttachmentInfo info : attachments) {
			builder.halfOpenElement("attachment")
				.attribute("id", info.ID.toString())
				.optAttribute("name", info.name)
				.optAttribute("content-type", info.contentType)
				.optAttribute("purpose", info.purpose);
				
			// Zero and negative durations are left out, and the provider reads a missing duration
			// as 0, so 0 survives a round trip while -5 comes back as 0.
			if(info.duration > 0) {
				builder.attribute("duration", String.valueOf(info.duration));
			}
			builder.closeEmptyElement();
		}
		builder.closeElement(this);
		return builder.toString();
	}
	
	public static class AttachmentsProvider extends ExtensionElementProvider {
		private static final Logger logger = LoggerFactory.getLogger(AttachmentsProvider.class);

		@Override
		public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
			return parseAttachments(parser);
		}
		
		private static AttachmentsExtension parseAttachments(XmlPullParser parser) throws IOException, XmlPullParserException {
			List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

			boolean done = false;			
			// Attachment children are empty elements, so their end tags are passed over and only
			// the end tag named attachments stops the loop.
			while (!done) {
				int event = parser.next();
				if(event == XmlPullParser.START_TAG) {
					if(parser.getName().equals("attachment")) {
						String idAttribute = parser.getAttributeValue(null, "id");
						try {
							FlakeId id = FlakeId.fromString(parser.getAttributeValue(null, "id"));

							String name = parser.getAttributeValue(null, "name");
							String contentType = parser.getAttributeValue(null, "content-type");
							String purpose = parser.getAttributeValue(null, "purpose");
							
							String durationString = parser.getAttributeValue(null, "duration");
							long duration = StringUtils2.isEmpty(durationString) ? 0 : Long.parseLong(durationString);
							
							attachments.add(new AttachmentInfo(id, name, contentType, purpose, duration));
						} catch(IllegalArgumentException e) {
							logger.error("Failed to parse attachment id [{}]", idAttribute);
						} catch(Exception e) {
							logger.error("Failed to parse attachment with id [" + idAttribute + "], because of error ", e);
						}
					}
				} else if(event == XmlPullParser.END_TAG) {
					if(parser.getName().equals(ELEMENT_NAME)) {
						done = true;
					}
				}
			}
		
			return of(attachments);
		}
	}

}
