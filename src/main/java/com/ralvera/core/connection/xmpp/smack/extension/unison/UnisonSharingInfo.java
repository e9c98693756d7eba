/*
 * Carries shared media items as a Smack packet extension. Each item becomes its own "tune" element
 * in jabber:info:unison, with length, source, title, track and thumbnail_url children. Items enter
 * one list through the static factories or the add methods, and toXML walks that list in insertion
 * order. The Provider reads the child text of a single tune element back into one MediaItem.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.ralvera.client.media.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Slf4j
@Getter
@EqualsAndHashCode
public class UnisonSharingInfo implements PacketExtension {

    public static final String ELEMENT = "tune";
    public static final String NAMESPACE = "jabber:info:unison";

    public static final String LENGTH = "length";
    public static final String SOURCE = "source";
    public static final String TITLE = "title";
    public static final String TRACK = "track";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String URI = "uri";

    /**
     * The list is final and only ever appended to, so duplicates are kept; Lombok's equals
     * compares instances by this list.
     */
    private final Collection<MediaItem> sharingItems = new ArrayList<>();

    /**
     * The varargs array is wrapped by Arrays.asList and goes through the same validation as a
     * collection.
     */
    public static UnisonSharingInfo attachSharingItems(MediaItem... sharingItem) {
        return attachSharingItems(Arrays.asList(sharingItem));
    }

    public static UnisonSharingInfo attachSharingItems(Collection<MediaItem> sharingItems) {
        UnisonSharingInfo sharingInfo = new UnisonSharingInfo();
        sharingInfo.addSharingItems(sharingItems);
        return sharingInfo;
    }

    public void addSharingItem(MediaItem... item) {
        addSharingItems(Arrays.asList(item));
    }

    /**
     * noNullElements throws before anything is added: NullPointerException for a null collection,
     * IllegalArgumentException for a null element. An exception from addAll is logged and
     * swallowed, so the caller gets no error.
     */
    public void addSharingItems(Collection<MediaItem> sharingItems) {
        Validate.noNullElements(sharingItems);
        try {
            this.sharingItems.addAll(sharingItems);
        } catch (Exception ex) {
            log.error("Sharing items attaching error ", ex);
        }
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
        for (MediaItem item : sharingItems) {
            xml.append(itemToXML(item));
        }
        return xml.toString();
    }

    /**
     * Length is written as a plain number, while every string field is passed through escapeText.
     */
    private static String itemToXML(MediaItem item) {
        return  "<" + ELEMENT + " xmlns='" + NAMESPACE + "'>" +
                    "<" + LENGTH + ">"          + item.getLength() + "</" + LENGTH + ">" +
                    "<" + SOURCE + ">"          + StringUtils.lowerCase(escapeText(item.getSource().getValue())) + "</" + SOURCE + ">" +
                    "<" + TITLE + ">"           + escapeText(item.getTitle())  + "</" + TITLE + ">" +
                    "<" + TRACK + ">"           + escapeText(item.getID())  + "</" + TRACK + ">" +
                    "<" + THUMBNAIL_URL + ">"   + escapeText(item.getThumbnailURL())  + "</" + THUMBNAIL_URL + ">" +
                "</" + ELEMENT + ">";
    }

    private static String escapeText(String text) {
        return org.jivesoftware.smack.util.StringUtils.escapeForXML(text).toString();
    }

    public static class Provider extends ExtensionElementProvider<UnisonSharingInfo> {

        private static final Logger log = LoggerFactory.getLogger(Provider.class);

        @Override
        public UnisonSharingInfo parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            UnisonSharingInfo sharingInfo = new UnisonSharingInfo();
            sharingInfo.addSharingItem(parseItem(parser));
            return sharingInfo;
        }

        /**
         * The name of the last start tag decides which field a text event fills. The loop ends at
         * the closing tune tag. For example, <length>215</length> sets name to "length", the text
         * "215" calls setLength(215), and the end tag clears name.
         */
        private MediaItem parseItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            MediaItem item = new MediaItem();
            boolean done = false;
            String name = null;
            while (!done) {
                int eventType = parser.next();
                if(eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (LENGTH.equals(name)) {
                        item.setLength(getDuration(parser.getText()));
                    } else if (SOURCE.equals(name)) {
                        item.setSource(MediaItem.Source.valueOf(parser.getText().toUpperCase(Locale.getDefault())));
                    } else if (TITLE.equals(name)) {
                        item.setTitle(parser.getText());
                    } else if (TRACK.equals(name)) {
                        item.setID(parser.getText());
                    } else if (THUMBNAIL_URL.equals(name)) {
                        item.setThumbnailURL(parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the name keeps whitespace text between child elements from
                    // overwriting the field that was just read.
                    name = null;
                    done = parser.getName().equals(ELEMENT);
                }
            }
            return item;
        }

        /**
         * Text that is not an integer, such as "3:35", is logged and yields a length of 0 instead
         * of an exception.
         */
        private int getDuration(String lengthString) {
            int duration = 0;
            try {
                duration = Integer.parseInt(lengthString);
            } catch (NumberFormatException ex) {
                log.error("Failed get track's length due to error, {}", ex);
            }
            return duration;
        }
    }
}
