/*
 * Stand-in for XEP-0080 geolocation (GeoLocation), which Smack 4.1, the version the app uses, lacks:
 * only the members the app calls, with its element's XML written and parsed here.
 */
package org.jivesoftware.smackx.geoloc.packet;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for Smack 4.2's XEP-0080 user location element (the build has Smack 4.1, which lacks it):
 * only the members the app calls, &lt;geoloc xmlns='http://jabber.org/protocol/geoloc'&gt; with one child a field.
 */
public final class GeoLocation implements ExtensionElement {
    public static final String ELEMENT = "geoloc";
    public static final String NAMESPACE = "http://jabber.org/protocol/geoloc";

    private final Map<String, Object> fields;

    private GeoLocation(Map<String, Object> fields) {
        this.fields = fields;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static GeoLocation from(Stanza stanza) {
        return stanza.getExtension(ELEMENT, NAMESPACE);
    }

    public Double getAccuracy() { return (Double) fields.get("accuracy"); }
    public Double getAlt() { return (Double) fields.get("alt"); }
    public String getArea() { return (String) fields.get("area"); }
    public Double getBearing() { return (Double) fields.get("bearing"); }
    public String getBuilding() { return (String) fields.get("building"); }
    public String getCountry() { return (String) fields.get("country"); }
    public String getCountryCode() { return (String) fields.get("countrycode"); }
    public String getDatum() { return (String) fields.get("datum"); }
    public String getDescription() { return (String) fields.get("description"); }
    public Double getError() { return (Double) fields.get("error"); }
    public String getFloor() { return (String) fields.get("floor"); }
    public Double getLat() { return (Double) fields.get("lat"); }
    public String getLocality() { return (String) fields.get("locality"); }
    public Double getLon() { return (Double) fields.get("lon"); }
    public String getPostalcode() { return (String) fields.get("postalcode"); }
    public String getRegion() { return (String) fields.get("region"); }
    public String getRoom() { return (String) fields.get("room"); }
    public Double getSpeed() { return (Double) fields.get("speed"); }
    public String getStreet() { return (String) fields.get("street"); }
    public String getText() { return (String) fields.get("text"); }
    public Date getTimestamp() { return (Date) fields.get("timestamp"); }
    public String getTzo() { return (String) fields.get("tzo"); }
    public URI getUri() { return (URI) fields.get("uri"); }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            xml.optElement(field.getKey(), value instanceof Date ? utc().format((Date) value) : String.valueOf(value));
        }
        return xml.closeElement(this);
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static final class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

        private Builder set(String name, Object value) {
            if (value != null) {
                fields.put(name, value);
            }
            return this;
        }

        public Builder setAccuracy(Double v) { return set("accuracy", v); }
        public Builder setAlt(Double v) { return set("alt", v); }
        public Builder setArea(String v) { return set("area", v); }
        public Builder setBearing(Double v) { return set("bearing", v); }
        public Builder setBuilding(String v) { return set("building", v); }
        public Builder setCountry(String v) { return set("country", v); }
        public Builder setCountryCode(String v) { return set("countrycode", v); }
        public Builder setDatum(String v) { return set("datum", v); }
        public Builder setDescription(String v) { return set("description", v); }
        public Builder setError(Double v) { return set("error", v); }
        public Builder setFloor(String v) { return set("floor", v); }
        public Builder setLat(Double v) { return set("lat", v); }
        public Builder setLocality(String v) { return set("locality", v); }
        public Builder setLon(Double v) { return set("lon", v); }
        public Builder setPostalcode(String v) { return set("postalcode", v); }
        public Builder setRegion(String v) { return set("region", v); }
        public Builder setRoom(String v) { return set("room", v); }
        public Builder setSpeed(Double v) { return set("speed", v); }
        public Builder setStreet(String v) { return set("street", v); }
        public Builder setText(String v) { return set("text", v); }
        public Builder setTimestamp(Date v) { return set("timestamp", v); }
        public Builder setTzo(String v) { return set("tzo", v); }
        public Builder setUri(URI v) { return set("uri", v); }

        public GeoLocation build() {
            return new GeoLocation(new LinkedHashMap<String, Object>(fields));
        }
    }

    public static final class Provider extends ExtensionElementProvider<GeoLocation> {
        @Override
        public GeoLocation parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                String text = parser.nextText();
                try {
                    fields.put(name, parse(name, text));
                } catch (ParseException | IllegalArgumentException e) {
                    throw new SmackException(e);
                }
            }
            return new GeoLocation(fields);
        }

        private static Object parse(String name, String text) throws ParseException {
            switch (name) {
                case "accuracy": case "alt": case "bearing": case "error": case "lat": case "lon": case "speed":
                    return Double.valueOf(text);
                case "timestamp":
                    return utc().parse(text);
                case "uri":
                    return URI.create(text);
                default:
                    return text;
            }
        }
    }
}
