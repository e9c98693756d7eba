/*
 * Converts media items to and from tune elements in the jabber:info:unison namespace. Items sit in
 * a mutable list that is filled through addItems, which both the factory and the provider use.
 * Serialising writes one self-contained tune element per item, each declaring its own namespace,
 * with no wrapper around them. The provider reads a single tune element into one MediaItem, taking
 * each field from the text of the matching child.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.media.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@EqualsAndHashCode
public class TuneExtension implements ExtensionElement {
	private static final Logger logger = LoggerFactory.getLogger(TuneExtension.class);

	public static final String NAMESPACE = "jabber:info:unison";
	public static final String ELEMENT_NAME = "tune";
	
	/**
	 * Mutable and public, and the only instance field, so equals and hashCode compare instances by
	 * these items.
	 */
	public final Collection<MediaItem> items = new ArrayList<MediaItem>();
	
	public static TuneExtension of(Collection<MediaItem> items) {
		TuneExtension info = new TuneExtension();
		info.addItems(items);
		return info;
	}
	
	private static String escapeXml(String string) {
		if (string == null) {
			return null;
		}
		return StringUtils.escapeForXML(string).toString();
	}
	
	public final void addItems(Collection<MediaItem> items) {
		Checks.checkNotNull(items);
		try {
			// A failure during the copy is logged rather than thrown, so the caller gets no error
			// back.
			this.items.addAll(items);
		} catch (Exception e) {
			logger.error("Sharing items attaching error ", e);
		}
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public CharSequence toXML() {
		// Built without this, so no enclosing element is written; with no items the result is an
		// empty string.
		XmlStringBuilder builder = new XmlStringBuilder();
		for(final MediaItem item : items) {
			// A null source stays null, so the source child depends on the item having one.
			String source = Optional.fromNullable(item.getSource())
				.transform(new Function<MediaItem.Source, String>() {
					@Override
					public String apply(@Nonnull MediaItem.Source source) {
						return source.getValue();
					}
				}).orNull();
			
			builder.halfOpenElement(ELEMENT_NAME)
				.attribute("xmlns", NAMESPACE)
				.rightAngleBracket()
				.optIntElement("length", item.getLength())
				.optElement("source", StringUtils2.nullIfEmpty(source))
				.optElement("title", item.getTitle())
				.optElement("track", item.getID())
				.optElement("thumbnail_url", item.getThumbnailURL())
				.closeElement(ELEMENT_NAME);
		}
		return builder.toString();
	}

	public static class TuneProvider extends ExtensionElementProvider {
		private static final Logger logger = LoggerFactory.getLogger(TuneProvider.class);

		@Override
		public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
			return parseTune(parser);
		}
		
		/**
		 * Text is matched to the most recent start tag. The tag name is cleared at end tags,
		 * so text between elements is ignored.
		 */
		private static TuneExtension parseTune(XmlPullParser parser) throws IOException, XmlPullParserException {
			// Repeated children overwrite each other: two title children leave the second title on
			// the single item.
			TuneExtension tune = new TuneExtension();
		
			try {
				boolean done = false;
				String elementName = null;
				
				MediaItem parsedItem = new MediaItem();
				while (!done) {
					int event = parser.next();
					if(event == XmlPullParser.START_TAG) {
						elementName = parser.getName();
					} else if (event == XmlPullParser.TEXT) {
					    if("length".equals(elementName)) {
							parsedItem.setLength(parseLength(parser.getText()));
						} else if("source".equals(elementName)) {
							parsedItem.setSource(MediaItem.Source.fromString(parser.getText()));
						} else if("title".equals(elementName)) {
							parsedItem.setTitle(parser.getText());
						} else if("track".equals(elementName)) {
							parsedItem.setID(parser.getText());
						} else if("thumbnail_url".equals(elementName)) {
							parsedItem.setThumbnailURL(parser.getText());
						} 
					} else if(event == XmlPullParser.END_TAG) {
						// Clearing here keeps whitespace after a child's end tag from being stored
						// under that child's name.
						elementName = null;
						if(parser.getName().equals(ELEMENT_NAME)) {
							done = true;
						}
					}
				}
				
				// Added only after the loop ends, so an exception partway through leaves the
				// returned tune with no items.
				tune.addItems(Arrays.asList(parsedItem));
			} catch(IllegalArgumentException e) {
				logger.error(GeneralUtils.describeThrowable(e));					
			}
		
			return tune;
		}

		/**
		 * Non-numeric text such as "3:20" is logged and read as 0 instead of failing the whole
		 * tune.
		 */
		private static int parseLength(String value) {
			int length = 0;
			try {
				length = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				logger.error("Failed get track's length due to error, {}", e);
			}
			return length;
		}
	}
}
