/*
 * Models the jabber:info:unison "info" presence extension, which carries a mobile flag, an
 * optional status type as element text and an optional target in the "to" attribute. Static
 * factories build outgoing instances, toXML serializes them, and the nested Provider rebuilds one
 * from incoming XML. The fields are public and mutable, so toXML checks at write time that a
 * target is present only with the onphone or inliveroom types. The type also decides how "to" is
 * read back: a phone string is kept as it is, while a room id is re-parsed through FlakeId.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import static com.ralvera.Checks.checkNotEmpty;
import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.Checks.checkState;

import com.ralvera.FlakeId;
import com.ralvera.StringUtils2;

import java.io.IOException;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <presence>
 *   <show>away</show>
 *   <info xmlns='jabber:info:unison' is_mobile='true'><onphone>123-456</onphone></info>
 * </presence>
 */
public final class UnisonPresenceInfo implements ExtensionElement {

    public static final String ELEMENT = "info";
    public static final String NAMESPACE = "jabber:info:unison";

    /**
     * Constant names are written as the element text and read back with valueOf, so renaming a
     * constant changes the wire format.
     */
    public enum Type {
        autoaway,
        onphone,
        inliveroom
    }

    /**
     * Null means there is no status text; toXML then writes a self-closing element.
     */
    public Type type;
    /**
     * Holds a phone string or a room id in text form. It may be set only together with onphone or
     * inliveroom, and toXML enforces this.
     */
    public String to;
    public boolean mobile;

    private UnisonPresenceInfo() {

    }

    public static UnisonPresenceInfo forRoom(FlakeId roomId, boolean mobilePresence) {
        checkNotNull(roomId, "Room id can't be null");

        final UnisonPresenceInfo presence = new UnisonPresenceInfo();

        presence.mobile = mobilePresence;
        presence.type = Type.inliveroom;
        presence.to = roomId.toString();

        return presence;
    }

    public static UnisonPresenceInfo forPhone(String myPhone, boolean mobilePresence) {
        final UnisonPresenceInfo presence = new UnisonPresenceInfo();

        presence.mobile = mobilePresence;
        presence.type = Type.onphone;
        presence.to = checkNotEmpty(myPhone);

        return presence;
    }

    /**
     * Leaves type and to null, which gives a bare element with at most the is_mobile attribute.
     * The parser also starts from this instance and fills in the rest.
     */
    public static UnisonPresenceInfo forMobile(boolean mobilePresence) {
        final UnisonPresenceInfo presence = new UnisonPresenceInfo();
        presence.mobile = mobilePresence;

        return presence;
    }

    public static UnisonPresenceInfo forAutoAway(boolean mobilePresence) {
        final UnisonPresenceInfo presence = new UnisonPresenceInfo();

        presence.mobile = mobilePresence;
        presence.type = Type.autoaway;

        return presence;
    }

    public static class Provider extends ExtensionElementProvider {
        private static final Logger log = LoggerFactory.getLogger(Provider.class);

        /**
         * Returns null for blank text, and also for a name that is not a Type constant. In the
         * second case it logs a warning instead of failing the whole stanza.
         */
        private static Type parseType(String stringType) {
            Type type = null;
            if (StringUtils2.hasText(stringType)) {
                try {
                    type = Type.valueOf(stringType);
                } catch (IllegalArgumentException e) {
                    log.warn("Invalid value of info type");
                }
            }

            return type;
        }

        /**
         * Example: inliveroom with a "to" that FlakeId cannot parse gives null. onphone passes the
         * raw attribute through unchanged, even when it is null. A null type gives null.
         */
        private static String resolveTo(Type type, String rawTo) {
            if (type == null) {
                return null;
            }

            switch (type) {
                case onphone:
                    return rawTo;

                case inliveroom:
                    try {
                        return FlakeId.fromString(rawTo).toString();

                    } catch (IllegalArgumentException e) {
                        return null;
                    }

                default:
                    return null;
            }
        }

        @Override
        public Element parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            // is_mobile counts only when it is exactly "true"; an absent attribute or any other
            // value gives false.
            final UnisonPresenceInfo presence = UnisonPresenceInfo.forMobile(
                    "true".equals(parser.getAttributeValue("", "is_mobile"))
            );

            // The attribute is read before the parser advances, because attributes can only be
            // read while the parser is on the start tag.
            final String rawTo = parser.getAttributeValue("", "to");
            boolean done = false;
            // Reads events until an end tag named info. Each TEXT event overwrites type and to, so
            // if the text arrives in several chunks only the last chunk counts. End tags with
            // other names are skipped.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    final String rawType = parser.getText();
                    presence.type = parseType(rawType);
                    presence.to = resolveTo(presence.type, rawTo);

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return presence;
        }
    }

    @Override
    public final String getElementName() {
        return ELEMENT;
    }

    @Override
    public final String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public final CharSequence toXML() {
        StringBuilder builder = new StringBuilder(40);

        // Example: forPhone("123-456", true) gives <info xmlns='jabber:info:unison'
        // is_mobile='true' to='123-456'>onphone</info>, and forMobile(false) gives <info
        // xmlns='jabber:info:unison'/>.
        builder.append('<').append(getElementName()).append(" xmlns='").append(getNamespace()).append('\'');


        if (mobile) {
            builder.append(" is_mobile='true'");
        }

        // checkState throws when a target is set with autoaway or with no type, so the output
        // never carries a "to" that the parser would then drop.
        if (StringUtils2.hasText(to)) {
            checkState(type == Type.onphone || type == Type.inliveroom);
            builder.append(" to='").append(to).append('\'');
        }

        if (type == null) {
            builder.append("/>");
        } else {
            builder.append('>')
                    .append(type.toString())
                    .append("</").append(getElementName()).append('>');
        }

        return builder.toString();
    }
}
