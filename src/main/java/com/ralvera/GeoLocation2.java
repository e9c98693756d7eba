/*
 * Immutable geolocation value that moves between three forms: JSON through Jackson, the Smack
 * GeoLocation packet type, and Lombok-built instances. Every path to an instance ends in the
 * builder constructor, so its two rules always apply: datum goes through StringUtils2.orDefault
 * with "WGS84", and error is kept only when accuracy is null. The JSON creator takes the timestamp
 * as text and parses it, while fromGeoLocation and the toGeoLocation function copy each field one
 * to one and convert the timestamp between Date and Timestamp. Null fields are left out of the
 * JSON, and unknown JSON properties are ignored.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

import java.net.URI;
import java.text.ParseException;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.jxmpp.util.XmppDateTime;

/**
 * Lombok equality covers all 23 fields, so two instances are equal only when every field,
 * including the timestamp, matches.
 */
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GeoLocation2 {
    /**
     * One shared, stateless mapper, so the same instance can be passed to Guava transforms over
     * collections.
     */
    public static final Function<GeoLocation2, GeoLocation> toGeoLocation = new GeoLocationMapper();


    /**
     * Turns XMPP date text into a Timestamp, or returns null. A null input skips parsing. A
     * ParseException is swallowed, so JSON with a malformed timestamp still deserializes, with no
     * timestamp.
     */
    private static Timestamp parseTimestamp(final String timestamp) {
        Timestamp result = null;

        if (timestamp != null) {
            try {
                result = Timestamp.ofDate(XmppDateTime.parseDate(timestamp));
            } catch (ParseException e) {
                // a damaged timestamp is treated as absent
            }
        }

        return result;
    }


    /**
     * Copies each getter into the builder, so the constructor rules apply. For example, a packet
     * with accuracy 5.0 and error 10.0 yields error null. A null packet Date stays null through
     * Optional.fromNullable, transform and orNull. A null geoLocation argument throws
     * NullPointerException on the first getter.
     */
    public static GeoLocation2 fromGeoLocation(final GeoLocation geoLocation) {
        return GeoLocation2.builder()
                .accuracy(geoLocation.getAccuracy())
                .alt(geoLocation.getAlt())
                .area(geoLocation.getArea())
                .bearing(geoLocation.getBearing())
                .building(geoLocation.getBuilding())
                .country(geoLocation.getCountry())
                .countryCode(geoLocation.getCountryCode())
                .datum(geoLocation.getDatum())
                .description(geoLocation.getDescription())
                .error(geoLocation.getError())
                .floor(geoLocation.getFloor())
                .lat(geoLocation.getLat())
                .locality(geoLocation.getLocality())
                .lon(geoLocation.getLon())
                .postalcode(geoLocation.getPostalcode())
                .region(geoLocation.getRegion())
                .room(geoLocation.getRoom())
                .speed(geoLocation.getSpeed())
                .street(geoLocation.getStreet())
                .text(geoLocation.getText())
                .timestamp(Optional.fromNullable(geoLocation.getTimestamp())
                        .transform(Timestamp.FROM_DATE)
                        .orNull())
                .tzo(geoLocation.getTzo())
                .uri(geoLocation.getUri())
                .build();
    }


    /**
     * Reads the package-private fields directly, so it must stay nested in this class or in its
     * package.
     */
    static final class GeoLocationMapper implements Function<GeoLocation2, GeoLocation> {
        @SuppressWarnings("all")
        @Override
        public final GeoLocation apply(@Nonnull final GeoLocation2 geoLocation) {
            return GeoLocation.builder()
                    .setAccuracy(geoLocation.accuracy)
                    .setAlt(geoLocation.alt)
                    .setArea(geoLocation.area)
                    .setBearing(geoLocation.bearing)
                    .setBuilding(geoLocation.building)
                    .setCountry(geoLocation.country)
                    .setCountryCode(geoLocation.countryCode)
                    .setDatum(geoLocation.datum)
                    .setDescription(geoLocation.description)
                    .setError(geoLocation.error)
                    .setFloor(geoLocation.floor)
                    .setLat(geoLocation.lat)
                    .setLocality(geoLocation.locality)
                    .setLon(geoLocation.lon)
                    .setPostalcode(geoLocation.postalcode)
                    .setRegion(geoLocation.region)
                    .setRoom(geoLocation.room)
                    .setSpeed(geoLocation.speed)
                    .setStreet(geoLocation.street)
                    .setText(geoLocation.text)
                    .setTimestamp((geoLocation.timestamp == null) ? null : geoLocation.timestamp.toDate())
                    .setTzo(geoLocation.tzo)
                    .setUri(geoLocation.uri)
                    .build();
        }
    }


    /**
     * Each JSON name equals its field name. Only description, lat, lon and text are public; the
     * rest are read within the package, as the mapper does.
     */
    @JsonProperty("accuracy") final Double accuracy;
    @JsonProperty("alt") final Double alt;
    @JsonProperty("area") final String area;
    @JsonProperty("bearing") final Double bearing;
    @JsonProperty("building") final String building;
    @JsonProperty("country") final String country;
    @JsonProperty("countryCode") final String countryCode;
    @JsonProperty("datum") final String datum;
    @JsonProperty("description") public final String description;
    @JsonProperty("error") final Double error;
    @JsonProperty("floor") final String floor;
    @JsonProperty("lat") public final Double lat;
    @JsonProperty("locality") final String locality;
    @JsonProperty("lon") public final Double lon;
    @JsonProperty("postalcode") final String postalcode;
    @JsonProperty("region") final String region;
    @JsonProperty("room") final String room;
    @JsonProperty("speed") final Double speed;
    @JsonProperty("street") final String street;
    @JsonProperty("text") public final String text;
    /**
     * Kept as a Timestamp here; the JSON creator accepts it as text and converts it with
     * parseTimestamp.
     */
    @JsonProperty("timestamp") final Timestamp timestamp;
    @JsonProperty("tzo") final String tzo;
    @JsonProperty("uri") final URI uri;

    /**
     * Lombok generates builder() against this constructor and fills in the nested Builder class
     * declared below, which keeps its own toString. Examples of the error rule: accuracy 5.0 and
     * error 10.0 store error null; accuracy null and error 10.0 store 10.0.
     */
    @lombok.Builder(builderClassName = "Builder")
    public GeoLocation2(final Double accuracy, final Double alt, final String area, final Double bearing, final String building, final String country, final String countryCode, final String datum, final String description, final Double error, final String floor, final Double lat, final String locality, final Double lon, final String postalcode, final String region, final String room, final Double speed, final String street, final String text, final Timestamp timestamp, final String tzo, final URI uri) {
        this.accuracy = accuracy;
        this.alt = alt;
        this.area = area;
        this.bearing = bearing;
        this.building = building;
        this.country = country;
        this.countryCode = countryCode;
        // Whatever StringUtils2.orDefault returns for this input and "WGS84" is stored. A
        // maintainer changing the default must keep it in step with any stored data.
        this.datum = StringUtils2.orDefault(datum, "WGS84");
        this.description = description;
        // the error is kept only when no accuracy is given
        this.error = (accuracy == null) ? error : null;
        this.floor = floor;
        this.lat = lat;
        this.locality = locality;
        this.lon = lon;
        this.postalcode = postalcode;
        this.region = region;
        this.room = room;
        this.speed = speed;
        this.street = street;
        this.text = text;
        this.timestamp = timestamp;
        this.tzo = tzo;
        this.uri = uri;
    }

    /**
     * Jackson uses this constructor. It differs from the builder one only in taking the timestamp
     * as a String, which parseTimestamp converts before delegating. Bad timestamp text therefore
     * becomes null rather than failing the whole object.
     */
    @JsonCreator
    public GeoLocation2(@JsonProperty("accuracy") final Double accuracy, @JsonProperty("alt") final Double alt, @JsonProperty("area") final String area, @JsonProperty("bearing") final Double bearing, @JsonProperty("building") final String building, @JsonProperty("country") final String country, @JsonProperty("countryCode") final String countryCode, @JsonProperty("datum") final String datum, @JsonProperty("description") final String description, @JsonProperty("error") final Double error, @JsonProperty("floor") final String floor, @JsonProperty("lat") final Double lat, @JsonProperty("locality") final String locality, @JsonProperty("lon") final Double lon, @JsonProperty("postalcode") final String postalcode, @JsonProperty("region") final String region, @JsonProperty("room") final String room, @JsonProperty("speed") final Double speed, @JsonProperty("street") final String street, @JsonProperty("text") final String text, @JsonProperty("timestamp") final String timestamp, @JsonProperty("tzo") final String tzo, @JsonProperty("uri") final URI uri) {
        this(accuracy, alt, area, bearing, building, country, countryCode, datum, description, error, floor, lat, locality, lon, postalcode, region, room, speed, street, text, parseTimestamp(timestamp), tzo, uri);
    }

    @Override
    public String toString() {
        // Prints all 23 fields under the label "TGeolocation".
        return "TGeolocation(accuracy=" + accuracy + ", alt=" + alt + ", area=" + area + ", bearing=" + bearing
                + ", building=" + building + ", country=" + country + ", countryCode=" + countryCode + ", datum="
                + datum + ", description=" + description + ", error=" + error + ", floor=" + floor + ", lat=" + lat
                + ", locality=" + locality + ", lon=" + lon + ", postalcode=" + postalcode + ", region=" + region
                + ", room=" + room + ", speed=" + speed + ", street=" + street + ", text=" + text + ", timestamp="
                + timestamp + ", tzo=" + tzo + ", uri=" + uri + ")";
    }

    /**
     * Lombok adds the fields and setters, named after the constructor parameters. This toString
     * replaces the one Lombok would generate.
     */
    public static final class Builder {
        @Override
        public String toString() {
            return "TGeolocation.Builder(accuracy=" + accuracy + ", alt=" + alt + ", area=" + area + ", bearing="
                    + bearing + ", building=" + building + ", country=" + country + ", countryCode=" + countryCode
                    + ", datum=" + datum + ", description=" + description + ", error=" + error + ", floor=" + floor
                    + ", lat=" + lat + ", locality=" + locality + ", lon=" + lon + ", postalcode=" + postalcode
                    + ", region=" + region + ", room=" + room + ", speed=" + speed + ", street=" + street + ", text="
                    + text + ", timestamp=" + timestamp + ", tzo=" + tzo + ", uri=" + uri + ")";
        }
    }
}
